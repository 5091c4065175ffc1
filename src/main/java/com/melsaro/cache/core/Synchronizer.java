/*
 * Spreads pending cache writes across ten SynchronizerTask threads that persist them to the
 * database in the background, and offers an immediate write-through path. Each element is routed
 * by its hash code, so flush and remove for the same element reach the same task. init must run
 * before flush or remove. destroy interrupts every task before waiting on each, so the tasks drain
 * in parallel.
 */
package com.melsaro.cache.core;

import com.gxlu.mercury.extension.core.MercuryExtensionPlatform;
import com.melsaro.cache.CacheElement;
import com.melsaro.cache.ICacheExtension;
import com.melsaro.log.MercuryLogger;
import com.melsaro.log.MercuryLoggerFactory;

public class Synchronizer {
	
	private MercuryLogger mLogger = MercuryLoggerFactory.getLogger(Synchronizer.class);
	
	private ICacheExtension cacheExtension;
	private SynchronizerTask[] taskList = new SynchronizerTask[10];
	
	public void init() {
		
		for(int i=0;i<taskList.length;i++){
			taskList[i] = new SynchronizerTask();
			taskList[i].start();
		}
		
		mLogger.info("启动缓存同步");
	}
	
	private ICacheExtension getICacheExtension(){
		if(cacheExtension == null){
			Object[] obj = MercuryExtensionPlatform.getExtensionInstance(ICacheExtension.class.getName());
			cacheExtension = (ICacheExtension)obj[0];			
		}
		return cacheExtension;
	}
	
	public void flush(CacheElement element){
		
		// Only a zero timestamp is replaced, so repeated flushes keep the time of the first
		// unpersisted change, which the task measures its delay from.
		if(element.getUpdateTimestamp() == 0){
			element.setUpdateTimestamp(System.currentTimeMillis());
		}
		
		// For example, hash code -23 gives 23 % 10 = 3, which selects task 3.
		int index = Math.abs(element.hashCode())%taskList.length;
		
		taskList[index].addCacheElement(element);
	}
	
	public void remove(CacheElement element){
		int index = Math.abs(element.hashCode())%taskList.length;
		
		taskList[index].removeCacheElement(element);
	}
	
	public void flushImmediately(CacheElement element){
		
		getICacheExtension().persist(element.getCacheObject());
		
		element.setPersistTimestamp(System.currentTimeMillis());
		// Zero marks the element as clean, so a task still holding it drops it without writing it
		// again.
		element.setUpdateTimestamp(0);
	}
	
	public int getSyncSize(){
		
		int size = 0;
		for(int i=0;i<taskList.length;i++){
			size += taskList[i].getSize();
		}
		return size;
	}
	
	public void destroy() {
		mLogger.info("开始关闭缓存同步");
		
		for(SynchronizerTask st:taskList){
			st.shutdown();
		}
		
		for(SynchronizerTask st:taskList){
			st.waitEnd();
		}
		
		mLogger.info("已经关闭缓存同步");
	}
}
