/*
 * Per-class cache settings: the class name, whether entries never expire, a refresh interval
 * (default 1000*60*2 = 120000 ms), the attribute holding the primary key (default "id") and the
 * index definitions.
 */
package com.melsaro.cache;

public class CacheConfiguration {
	
	private String className; //类名
	private boolean eternal=true;//是否永远不过期
	
	private long perTimeMillis=1000*60*2;//刷新间隔
	private String idAttrName="id";//主键名称
	/**
	 * Each entry is one index, written as comma-separated attribute names; CacheServiceImpl splits
	 * it on ",".
	 */
	private String[] attrName;

	public long getPerTimeMillis() {
		return perTimeMillis;
	}
	public void setPerTimeMillis(long perTimeMillis) {
		this.perTimeMillis = perTimeMillis;
	}
	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}
	public boolean isEternal() {
		return eternal;
	}
	public void setEternal(boolean eternal) {
		this.eternal = eternal;
	}
	public String[] getAttrName() {
		return attrName;
	}
	public void setAttrName(String[] attrName) {
		this.attrName = attrName;
	}
	public String getIdAttrName() {
		return idAttrName;
	}
	public void setIdAttrName(String idAttrName) {
		this.idAttrName = idAttrName;
	}

}
