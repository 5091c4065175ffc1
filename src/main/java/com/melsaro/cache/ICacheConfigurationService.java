package com.melsaro.cache;

/**
 * Returns null for a class that is not configured; callers treat that as not cacheable.
 */
public interface ICacheConfigurationService {
	/**
	 * 获取缓存配置
	 * @param className
	 * @return
	 */
	public CacheConfiguration getCacheConfiguration(String className);
	
}
