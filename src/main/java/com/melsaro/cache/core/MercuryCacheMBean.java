/*
 * Exposes the cache module over JMX through Spring's annotation-driven export. Three attributes
 * report the cache pool size, the index size and the number of elements still queued in the
 * Synchronizer's tasks. Two operations inspect one cached element by key: both fetch it with
 * ICacheService.getInnerCache and read its cached object's public getters by reflection. compare
 * also loads the database copy through the first registered ICacheExtension and lists the getters
 * whose values differ. Spring injects the four collaborators, and the setters allow wiring them by
 * hand.
 */
package com.melsaro.cache.core;

import com.gxlu.mercury.extension.core.MercuryExtensionPlatform;
import com.melsaro.cache.CacheElement;
import com.melsaro.cache.ICacheConfigurationService;
import com.melsaro.cache.ICacheExtension;
import com.melsaro.cache.ICacheKey;
import com.melsaro.cache.ICacheService;

import java.lang.reflect.Method;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(description = "管理缓存模块")
public class MercuryCacheMBean {
		
	@Autowired
	private ICacheConfigurationService configsService;
	
	@Autowired
	private ICacheKey cacheKey;
	
	@Autowired
	private Synchronizer sync;
	
	@Autowired
	private ICacheService cacheService;

	/**
	 * Platform line separator, placed between the lines of the reports built below.
	 */
	protected String newLine = System.getProperty("line.separator");
	
	@ManagedOperation
	@ManagedAttribute(description="查询缓存池已用大小")
	public int getCacheSize(){
		return cacheService.getSize();
	}
	
	@ManagedOperation
	@ManagedAttribute(description="查询缓存池正在同步DB队列大小")
	public int getSyncSize(){		
		return sync.getSyncSize();
	}
	
	@ManagedOperation
	@ManagedAttribute(description="查询索引缓存池大小")
	public int getIndexSize(){		
		return cacheService.getIndexSize();
	}
	
	@ManagedOperation(description="查询缓存中的某个数据 {key}")
	@ManagedOperationParameters({ @ManagedOperationParameter(name = "java.lang.String", description = "key") })
	public String get(String key){
		
		CacheElement element = cacheService.getInnerCache(key);
		
		// A key with no cached element yields a fixed message instead of a report.
		if(element == null){
			return "缓存是空";
		}
		
		StringBuffer buff = getCacheElementStr(element);
		return buff.toString();
	}
	
	@ManagedOperation(description="比较缓存与数据库中的差别 {key}")
	@ManagedOperationParameters({ @ManagedOperationParameter(name = "java.lang.String", description = "key") })
	public String compare(String key){
		CacheElement element = cacheService.getInnerCache(key);
		
		if(element == null){
			return "缓存是空";
		}
		
		Object cacheObject = element.getCacheObject();
		// The database copy is looked up by the key expression derived from the element's main
		// cache key, not by the key argument passed in over JMX.
		Object dbObject = getICacheExtension().get(cacheKey.getKeyExpression(element.getMainCacheKey()));
		if(dbObject == null){
			return "数据库中没有该数据";
		}
		
		StringBuffer buff = new StringBuffer();
		Method[] m = cacheObject.getClass().getMethods();
		for(int i=0;i<m.length;i++){
			try{
				String methodName = m[i].getName();
				// Only getters are read, and any getter whose name ends in Class is skipped,
				// getClass included; getName is reported under the heading Name.
				if(!methodName.startsWith("get") || methodName.endsWith("Class")){
					continue;
				}
				Object cacheValue = m[i].invoke(cacheObject);
				// The cache object's Method is invoked on the database object, so both must have
				// that method; if they do not, the call throws and the catch below skips that
				// property.
				Object dbValue = m[i].invoke(dbObject);
				// Objects.equals treats two nulls as equal, so a property null on both sides is
				// not reported.
				if(!Objects.equals(cacheValue, dbValue)){
					buff.append(methodName.substring(3)).append("\t缓存=").append(cacheValue)
						.append("\t数据库=").append(dbValue).append(newLine);
				}
			}
			catch(Exception e){
				
			}
		}
		// When no differing property was found, or none could be read, the consistency message is
		// returned.
		if(buff.length() == 0){
			return "缓存与数据库一致";
		}
		return buff.toString();
	}
	
	private StringBuffer getCacheElementStr(CacheElement element){
		StringBuffer buff = new StringBuffer();
		// A zero persist timestamp means the element was never persisted, so the age line is left
		// out. Otherwise the age is truncated to whole seconds: 5500 ms ago prints 5.
		if(element.getPersistTimestamp() >0){
			buff.append("上次持久化数据库（秒）\t").append((System.currentTimeMillis() - element.getPersistTimestamp()) / 1000).append(newLine);
		}
		
		Method[] m = element.getCacheObject().getClass().getMethods();
		for(int i=0;i<m.length;i++){
			try{
				String methodName = m[i].getName();
				if(!methodName.startsWith("get") || methodName.endsWith("Class")){
					continue;
				}
				Object o = m[i].invoke(element.getCacheObject());
				// Null properties are left out, and every printed pair is preceded by a comma, so
				// the list of properties starts with one.
				if(o != null){
					buff.append(",");
					buff.append(methodName.substring(3)).append("=").append(o);
				}
			}
			catch(Exception e){
				
			}
		}
		return buff;
	}
	
	
	private ICacheExtension getICacheExtension() {
		// The extension is looked up again on every call, and the first registered instance is
		// used.
		Object[] obj = MercuryExtensionPlatform.getExtensionInstance(ICacheExtension.class.getName());

		return (ICacheExtension)obj[0];
	}

	public ICacheConfigurationService getConfigsService() {
		return configsService;
	}

	public void setConfigsService(ICacheConfigurationService configsService) {
		this.configsService = configsService;
	}

	public ICacheKey getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey(ICacheKey cacheKey) {
		this.cacheKey = cacheKey;
	}

	public Synchronizer getSync() {
		return sync;
	}

	public void setSync(Synchronizer sync) {
		this.sync = sync;
	}

	public ICacheService getCacheService() {
		return cacheService;
	}

	public void setCacheService(ICacheService cacheService) {
		this.cacheService = cacheService;
	}
}
