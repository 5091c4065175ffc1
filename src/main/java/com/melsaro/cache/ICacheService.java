/*
 * Declares the cache API: lookups by a composed key, by one attribute or by several, updates that
 * are queued or flushed at once, removal of entries or single index keys, and sizes of the main
 * and index caches.
 */
package com.melsaro.cache;

public interface ICacheService {
	public Object get(String key);
	public CacheElement getInnerCache(String key);
	
	public Object get(String className, String attrName, Object value);

	public Object get(String className, String attrName[], Object value[]);
	/**
	 * 缓存数据异步提交到数据库
	 * @param obj
	 * @return
	 */
	public CacheElement update(Object obj);
	/**
	 * 立即刷到数据库
	 * @param obj
	 */
	public void flush(Object obj);
	public ICacheKey getCacheKey();
	public void remove(Object obj);
	public void removeIndex(String indexCacheKey);
	public void removeCache(String mainCacheKey);
	public boolean isCacheable(String className);
	public void destroy();
	public int getSize();
	public int getIndexSize();
	void onRemove(CacheElement cacheElement);
}
