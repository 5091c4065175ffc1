/*
 * Builds the Ehcache through Spring's factory bean and then, if a listener was set, registers it
 * with the new cache's event notification service.
 */
package com.melsaro.cache.core;

import java.io.IOException;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.event.CacheEventListener;

import org.springframework.cache.ehcache.EhCacheFactoryBean;

/**
 * 扩展原来的cache
 * 增加监听器
 * 
 */
public class MercuryEhCacheFactoryBean extends EhCacheFactoryBean {
	
	private CacheEventListener cacheEventListener;

	@Override
	public void afterPropertiesSet() throws CacheException, IOException {	
		// Runs first because the superclass creates the cache that getObject returns here.
		super.afterPropertiesSet();
		Ehcache cache = super.getObject();
		if(cacheEventListener!=null){
			cache.getCacheEventNotificationService().registerListener(cacheEventListener);
		}
	}

	public void setCacheEventListener(CacheEventListener cacheEventListener) {
		this.cacheEventListener = cacheEventListener;
	}
	

}
