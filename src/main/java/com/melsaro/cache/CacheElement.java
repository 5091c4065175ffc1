/*
 * Wraps one cached object with its class name, the main key it is stored under and the index keys
 * that point to it, so removing the entry can also clear those index keys. It also carries persist
 * and update timestamps and a retry count; the event listener flushes the object when the update
 * timestamp is above zero.
 */
package com.melsaro.cache;

import java.io.Serializable;

public class CacheElement implements Serializable {
	private static final long serialVersionUID = 3918207647390428726L;
	private String className;
	private Object cacheObject;
	private String mainCacheKey;
	private String[] indexCacheKeys;
	private long persistTimestamp;
	private long updateTimestamp;
	private int retryNum=0;
	public CacheElement(String className,Object cacheObject, String mainCacheKey,String ...indexCacheKeys) {
		this.cacheObject = cacheObject;
		this.mainCacheKey = mainCacheKey;
		// May be null when the class has no index attributes, and may hold null slots for index
		// keys that could not be built.
		this.indexCacheKeys = indexCacheKeys;
		this.className = className;
	}
	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}
	public Object getCacheObject() {
		return cacheObject;
	}
	public void setCacheObject(Object cacheObject) {
		this.cacheObject = cacheObject;
	}
	public long getPersistTimestamp() {
		return persistTimestamp;
	}
	public void setPersistTimestamp(long persistTimestamp) {
		this.persistTimestamp = persistTimestamp;
	}
	public long getUpdateTimestamp() {
		return updateTimestamp;
	}
	public void setUpdateTimestamp(long updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}
	public String getMainCacheKey() {
		return mainCacheKey;
	}
	public String[] getIndexCacheKeys() {
		return indexCacheKeys;
	}
	public int getRetryNum() {
		return retryNum;
	}
	public void setRetryNum(int retryNum) {
		this.retryNum = retryNum;
	}
}
