/*
 * Keeps loaded objects in two ehcache caches: the main cache maps an id key to a CacheElement
 * holding the object, and the index cache maps a composed attribute key to that id key. A lookup
 * goes to the main cache directly when it queries the id attribute alone, otherwise through the
 * index cache. On a miss it loads the object through the ICacheExtension from the extension
 * platform and registers it under its id key and every configured index key. Updates require the
 * passed object to be the same instance that is cached, then hand the element to the Synchronizer.
 * onRemove clears an element's index keys.
 */
package com.melsaro.cache.core;

import com.gxlu.mercury.extension.core.MercuryExtensionPlatform;
import com.melsaro.cache.CacheConfiguration;
import com.melsaro.cache.CacheElement;
import com.melsaro.cache.ICacheConfigurationService;
import com.melsaro.cache.ICacheExtension;
import com.melsaro.cache.ICacheKey;
import com.melsaro.cache.ICacheService;
import com.melsaro.cache.KeyExpression;
import com.melsaro.log.MercuryLogger;
import com.melsaro.log.MercuryLoggerFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.beanutils.PropertyUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CacheServiceImpl implements ICacheService{
	private MercuryLogger mLogger = MercuryLoggerFactory.getLogger(CacheServiceImpl.class);
	private Cache cache;
	private Cache indexCache;

	@Autowired
	private ICacheKey cacheKey;
	@Autowired
	private ICacheConfigurationService configsService;
	@Autowired
	private Synchronizer sync;
	
	/**
	 * 32 locks picked by class-name hash, so loads of one class run one at a time while other
	 * classes usually proceed; e.g. hash 70 uses lock 70 % 32 = 6.
	 */
	private Lock[] initLock = null;
	public CacheServiceImpl(){
		initLock = new ReentrantLock[32];
		for(int i=0;i<initLock.length;i++){
			initLock[i] = new ReentrantLock();
		}
	}
	@Override
	public Object get(String className,String[] attrNames,Object[] values){
		// Null arrays return null before any configuration lookup or load.
		if(attrNames==null || values==null)
			return null;
		CacheConfiguration cacheConfiguration = configsService.getCacheConfiguration(className);
		if(cacheConfiguration==null){
			mLogger.warn("未找到缓存配置文件 {} ",className);
			return null;
		}
		//优化id查询，通过id查询要最快
		if(attrNames.length==1 && attrNames[0].equals(cacheConfiguration.getIdAttrName())){
			// For a single attribute DefaultCacheKey builds the same text as the single-name
			// getKey used when storing, e.g. "Order#id=5", so this key hits the stored entry.
			String cacheKey = getCacheKey().getKey(className, attrNames, values);
			// The key is null when the id value is null; this path treats that as an error.
			if(cacheKey==null){
				throw new RuntimeException("id values is null"+className+"|"+values);
			}
			Element element = cache.get(cacheKey);
			CacheElement cacheValue = element ==null?null:(CacheElement)element.getObjectValue();
			if(cacheValue==null){
				return getCacheObject(className,attrNames,values,cacheConfiguration);
			}else{
				mLogger.debug("通过主键命中缓存 {}",cacheKey);
				return cacheValue.getCacheObject();
			}
		}else{//联合索引查找，通过联合索引查找的速度要快
			
			String indexKey = getCacheKey().getKey(className, attrNames, values);//建立索引时index1
			Element element = indexCache.get(indexKey);  //主键
			String cacheKey = element ==null?null:(String)element.getObjectValue();

			// An index hit whose main entry is gone (evicted or removed) falls through to a fresh
			// load.
			if(cacheKey!=null){
				Element cacheElement = cache.get(cacheKey);
				mLogger.debug(" 通过索引命中缓存  {}",cacheKey);  
				CacheElement cacheValue = cacheElement ==null?null:(CacheElement)cacheElement.getObjectValue();
				if(cacheValue != null)
					return cacheValue.getCacheObject();
			}
			Object obj = getCacheObject(className,attrNames,values,cacheConfiguration);
			if(obj!=null){
				// Only when the index had no entry is this query's key mapped to the id key. It
				// goes into the index cache alone, not into the element's indexCacheKeys.
				if(cacheKey==null){
					cacheKey = getMainCacheKey(cacheConfiguration, obj);
					indexCache.put(new Element(indexKey,cacheKey));
				}
			}
			return obj;
		}
	}
	
	/**
	 * Loads through the extension and returns null if nothing is found. Under the class lock it
	 * checks the main cache again: if another thread already stored the object, that cached
	 * instance is returned instead of the new one, so every caller sees one instance, which the
	 * identity check in update depends on.
	 */
	private Object getCacheObject(String className,String[] attrNames,Object[] values,CacheConfiguration cacheConfiguration){
		KeyExpression keyExpression = new KeyExpression(className,attrNames,values);
		Object obj = this.getICacheExtension().get(keyExpression);
		
		if(obj==null){
			return null;
		}
		int hash = className.hashCode();
		Lock lock = initLock[Math.abs(hash) % initLock.length];
		lock.lock();
		try {
			// PropertyUtils reads the id by property name, so the configured name may be a nested
			// path.
			Object idValue = PropertyUtils.getProperty(obj, cacheConfiguration.getIdAttrName());
			String cacheKey = getCacheKey().getKey(className, cacheConfiguration.getIdAttrName(), idValue); //建立缓存时key
			Element cacheElement = cache.get(cacheKey);
			if(cacheElement==null){
				mLogger.debug("初始化缓存  {} ",  cacheKey);
				String[] indexAttrNames = cacheConfiguration.getAttrName();
				String[] indexCacheKeys = null;
				if(indexAttrNames!=null && indexAttrNames.length >0){
					indexCacheKeys = new String[indexAttrNames.length];
					int keyIndex = 0;
					for(String indexAttrName:indexAttrNames){
						// An index entry such as "name,type" yields one key over both attribute
						// values from the loaded object.
						String[] temp = indexAttrName.split(",");
						Object[] tempValue = new Object[temp.length];
						for(int j=0;j<temp.length;j++){
							Object indexValue = PropertyUtils.getProperty(obj, temp[j]);
							tempValue[j]=indexValue;
						}
						String indexKey = getCacheKey().getKey( className, temp, tempValue );   //索引 index1
						// A null key (some attribute value null) is not put, but its null slot is
						// still recorded, and onRemove skips null slots.
						if(indexKey!=null){
							indexCache.put( new Element(indexKey, cacheKey) );
						}
						// 记录索引键，主缓存移除时一并清理
						indexCacheKeys[keyIndex++] = indexKey;
					}
				}
				cacheElement = new Element(cacheKey, new CacheElement(className, obj, cacheKey, indexCacheKeys));
				cache.put(cacheElement);
			}else{
				mLogger.debug("初始化缓存 并发时已经载入 {} ",  cacheKey);
				obj = ((CacheElement)cacheElement.getObjectValue()).getCacheObject();
			}
		} catch (Exception e) {
			mLogger.error("加载缓存出现异常",e);
			e.printStackTrace();
			// Any reflection or cache failure is logged and rethrown unchecked; the finally block
			// still releases the lock.
			throw new RuntimeException(e);
		}finally{
			lock.unlock();
		}
		return obj;
	}
	@Override
	public Object get(String key) {
		KeyExpression ke = getCacheKey().getKeyExpression(key);
		return get(ke.getClassName(), ke.getAttrName(), ke.getValue());
	}
	@Override
	public Object get(String className, String attrName, Object value) {
		return get(className,new String[]{attrName},new Object[]{value});
	}

	private ICacheExtension getICacheExtension(){
		// Looks the extension up on every call and uses the first instance returned.
		Object obj[] = MercuryExtensionPlatform.getExtensionInstance(ICacheExtension.class.getName());
		return (ICacheExtension)obj[0];
	}
	

	@Override
	public ICacheKey getCacheKey() {
		return cacheKey;
	}
	@Override
	public CacheElement update(Object obj) {
		CacheElement element = updateCache(obj);
		sync.flush(element);
		return element;
	}
	private CacheElement updateCache(Object obj){
		ICacheExtension extension = getICacheExtension();
		String className = extension.getClassName(obj);
		CacheConfiguration config = configsService.getCacheConfiguration(className);
		String cacheKey = getMainCacheKey(config,obj);
		CacheElement cacheElement = null;
		// A null id key only logs, and the method returns null.
		if(cacheKey != null){
			Element element = cache.get(cacheKey);
			cacheElement = element == null?null:(CacheElement)element.getValue();
			// The object must still be in the main cache; otherwise this throws.
			if(cacheElement==null){
				throw new RuntimeException("出现了错误,服务器正在清理缓存");
			}else{
				// The object passed must be the very reference held in cache; an equal copy
				// throws.
				merge(obj,cacheElement.getCacheObject());
			}
		}else{
			mLogger.error("indexKey is null",obj);
		}
		return cacheElement;
	}
	private String getMainCacheKey(CacheConfiguration config,Object obj){
		Object idValue;
		try {
			idValue = PropertyUtils.getProperty(obj, config.getIdAttrName());
		} catch (Exception e) {
			mLogger.error("getMainCacheKey",e);
			throw new RuntimeException(e);
		}
		// E.g. class "Order", id attribute "id", value 5 gives "Order#id=5" with DefaultCacheKey;
		// a null id gives "Order#id=null".
		String cacheKey = getCacheKey().getKey(config.getClassName(), config.getIdAttrName(), idValue);
		return cacheKey;
	}
	@Override
	public void remove(Object obj) {
		ICacheExtension extension = getICacheExtension();
		String className = extension.getClassName(obj);
		CacheConfiguration config = configsService.getCacheConfiguration(className);
		String cacheKey = getMainCacheKey(config,obj);
		if(cacheKey != null){
			// The element is read before removal so it can be handed to sync.remove afterwards.
			Element element = cache.get(cacheKey);
			CacheElement cacheElement = element == null?null:(CacheElement)element.getValue();
			cache.remove(cacheKey);
			if(cacheElement!=null){
				sync.remove(cacheElement);
			}
		}
	}
	@Override
	public void onRemove(CacheElement cacheElement){
		String[] indexCacheKeys = cacheElement.getIndexCacheKeys();
		if(indexCacheKeys != null && indexCacheKeys.length>0){
			for(String indexCacheKey:indexCacheKeys){
				if(indexCacheKey!=null){
					indexCache.remove(indexCacheKey);
				}
			}
		}
	}
	/**
	 * 	 校验更新的对象与缓存中的对象为同一引用
	 * @param source
	 * @param target
	 */
	private void merge(Object source,Object target){
		if(source != target){
			throw new RuntimeException("出现了错误更新的cache引用不同");
		}
	}
	@Override
	public void flush(Object obj) {
		CacheElement cacheElement = updateCache(obj);
		// Same checks as update, but asks the Synchronizer to persist at once.
		sync.flushImmediately(cacheElement);
	}
	@Override
	public boolean isCacheable(String className){
		return configsService.getCacheConfiguration(className)!=null;
	}
	@Override
	public void destroy(){
		// The main cache is cleared before the Synchronizer is destroyed, so a listener reacting
		// to removeAll can still flush through it.
		cache.removeAll();
		sync.destroy();
	}
	@Override
	public int getSize(){
		return cache.getSize();
	}
	public Cache getCache() {
		return cache;
	}
	public void setCache(Cache cache) {
		this.cache = cache;
	}
	public Cache getIndexCache() {
		return indexCache;
	}
	public void setIndexCache(Cache indexCache) {
		this.indexCache = indexCache;
	}
	@Override
	public int getIndexSize(){
		return indexCache.getSize();
	}
	@Override
	public CacheElement getInnerCache(String key) {
		Element element = cache.get(key);
		if(element!=null){
			return (CacheElement)element.getValue();
		}else{
			element = indexCache.get(key);
			if(element!=null){
				String cacheKey = (String)element.getValue();
				element = cache.get(cacheKey);
				return element ==null?null:(CacheElement)element.getValue();
			}else{
				return null;
			}
		}
	}
	@Override
	public void removeIndex(String indexKey) {
		// Touches only the index cache; element index lists are left as they are.
		this.indexCache.remove(indexKey);
	}
	@Override
	public void removeCache(String cacheKey) {
		// Ehcache notifies registered listeners of this removal.
		this.cache.remove(cacheKey);
		
	}
}
