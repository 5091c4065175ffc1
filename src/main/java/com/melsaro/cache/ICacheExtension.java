package com.melsaro.cache;

public interface ICacheExtension {
	/**
	 * Loads from the backing store; null means no match and nothing is cached.
	 */
	public Object get(KeyExpression ke);
	public String getClassName(Object obj);
	/**
	 * 数据持久化
	 * @param obj
	 */
	public void persist(Object obj);
	/**
	 * 被逐出缓存
	 * @param obj
	 */
	public void onElementRemoved(Object obj);
}
