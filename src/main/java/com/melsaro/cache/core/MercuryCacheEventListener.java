/*
 * Ehcache listener that, when an entry leaves the cache through removal, expiry or eviction,
 * persists it if it holds changes, then clears its index keys and tells the extension. Per-element
 * events act only for a cache named "mcache"; removeAll walks every key of whatever cache fires
 * it. Puts and updates are ignored. Index cache values are plain Strings, which sync skips.
 */
package com.melsaro.cache.core;

import com.gxlu.mercury.extension.core.MercuryExtensionPlatform;
import com.melsaro.cache.CacheElement;
import com.melsaro.cache.ICacheExtension;
import com.melsaro.cache.ICacheService;
import com.melsaro.log.MercuryLogger;
import com.melsaro.log.MercuryLoggerFactory;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

import org.springframework.beans.factory.annotation.Autowired;

public class MercuryCacheEventListener implements CacheEventListener {
	private MercuryLogger mLogger = MercuryLoggerFactory.getLogger(MercuryCacheEventListener.class);
	@Autowired
	private Synchronizer sync;
	@Autowired
	private ICacheService cacheService;
	private ICacheExtension cacheExtension;
	@Override
	public Object clone() {
		// Returns null rather than a copy of this listener.
		return null;
	}

	@Override
	public void dispose() {
	}
	private void sync(Element element){
		if(element.getObjectValue() instanceof CacheElement){
			CacheElement cElement = (CacheElement)element.getObjectValue();
			// A positive update timestamp is taken as unsaved changes, so they are written before
			// the object leaves the cache.
			if(cElement.getUpdateTimestamp()>0){
				mLogger.debug("删除缓存时同步数据库  {} ", cElement.getMainCacheKey());
				try {
					sync.flushImmediately(cElement);
				} catch (Exception e) {
					// A failed write is logged and cleanup still continues.
					mLogger.error("有可能数据已经从数据库删除",e);
				}
			}
			// Clearing index keys here keeps index entries from pointing at a main key that is
			// gone.
			cacheService.onRemove(cElement);
			getICacheExtension().onElementRemoved(cElement.getCacheObject());
		}
	}
	private ICacheExtension getICacheExtension(){
		// The extension is looked up once and then reused.
		if(cacheExtension==null){
			Object obj[] = MercuryExtensionPlatform.getExtensionInstance(ICacheExtension.class.getName());
			cacheExtension = (ICacheExtension)obj[0];
		}
		return cacheExtension;
	}
	@Override
	public void notifyElementEvicted(Ehcache ehcache, Element element) {
		// The name check keeps events from other caches, such as an index cache, from triggering
		// sync.
		if(ehcache.getName().equals("mcache")){
			sync(element);
		}
	}

	@Override
	public void notifyElementExpired(Ehcache ehcache, Element element) {
		if(ehcache.getName().equals("mcache")){
			sync(element);
		}
	}

	@Override
	public void notifyElementPut(Ehcache ehcache, Element element) throws CacheException {

	}

	@Override
	public void notifyElementRemoved(Ehcache ehcache, Element element) throws CacheException {
		if(ehcache.getName().equals("mcache")){
			sync(element);
		}
	}

	@Override
	public void notifyElementUpdated(Ehcache ehcache, Element element) throws CacheException {

	}

	@Override
	public void notifyRemoveAll(Ehcache ehcache) {
		// Runs each key still reported by the cache through sync.
		mLogger.info(" 删除所有缓存  {} ",ehcache.getKeys().size());
		for(Object key:ehcache.getKeys()){
			Element element = ehcache.get(key);
			sync(element);
		}
	}
	public Synchronizer getSync() {
		return sync;
	}
	public void setSync(Synchronizer sync) {
		this.sync = sync;
	}

}
