/*
 * A parsed key: a class name plus parallel arrays, where the value at each position belongs to the
 * attribute name at that position.
 */
package com.melsaro.cache;

public class KeyExpression {
	private String className;
	private String[] attrName;
	private Object[] value;
	public KeyExpression(String className,String[] attrName,Object[] value){
		this.className = className;
		this.attrName = attrName;
		this.value = value;
	}
	public String getClassName() {
		return className;
	}
	public String[] getAttrName() {
		return attrName;
	}
	public Object[] getValue() {
		return value;
	}

	
}
