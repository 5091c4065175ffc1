package com.melsaro.cache;

public interface ICacheKey {
	public String getKey(String className, String attrName, Object value);
	/**
	 * 联合索引
	 * @param className
	 * @param attrName
	 * @param value
	 * @return
	 */
	public String getKey(String className, String[] attrName, Object value[]);
	/**
	 * Parses a key made by getKey back into class name, attribute names and values.
	 */
	public KeyExpression getKeyExpression(String key);
}
