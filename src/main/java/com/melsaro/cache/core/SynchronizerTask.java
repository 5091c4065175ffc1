/*
 * Runs as a background thread that, every 15 seconds, writes due cache elements to the database
 * through the first registered ICacheExtension. Elements wait in a map keyed by their hash code.
 * An element is due once its update timestamp is older than its class's interval from the cache
 * configuration service. shutdown sets the flag and interrupts the sleep, which makes the thread
 * persist everything left and notify waitEnd.
 */
package com.melsaro.cache.core;

import com.gxlu.mercury.MercuryPlatform;
import com.gxlu.mercury.extension.core.MercuryExtensionPlatform;
import com.melsaro.cache.CacheElement;
import com.melsaro.cache.ICacheConfigurationService;
import com.melsaro.cache.ICacheExtension;
import com.melsaro.log.MercuryLogger;
import com.melsaro.log.MercuryLoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 负责更新到数据库上面.
 */

public class SynchronizerTask extends Thread{
	
	private MercuryLogger mLogger = MercuryLoggerFactory.getLogger(SynchronizerTask.class);

	private ICacheExtension cacheExtension;
	
	private ICacheConfigurationService cacheConfigurationService;
	
	/**
	 * A concurrent map, because Synchronizer adds and removes entries from other threads while run
	 * iterates over it.
	 */
	private Map<Integer,CacheElement> map = new ConcurrentHashMap<Integer,CacheElement>();
	
	private boolean isShutDown = false;
	
	@Override
	public void run() {		
	
		while(!isShutDown){
			
			try{
					
					try {
						//等待15秒
						Thread.sleep(15000);
					} catch (InterruptedException ie) {
						// An interrupt from shutdown writes out every pending element at once; the
						// loop below then finds the map empty, and the while condition ends the
						// thread.
						onShutdown();
					}
					
					long time = System.currentTimeMillis();
					for(Map.Entry<Integer, CacheElement> entry : map.entrySet()){
						CacheElement element = null;
						long updateTimestamp = 0;
						try{
							element = entry.getValue();
							updateTimestamp = element.getUpdateTimestamp();
							if(element.getUpdateTimestamp() > 0){
								
								long t = time - element.getUpdateTimestamp();
								// For example, an element updated at 0 with an interval of 30000
								// ms is skipped by the pass at 15 s and persisted by the pass at
								// 30 s.
								if (t >=getConfigsService()
										.getCacheConfiguration(element.getClassName()).getPerTimeMillis()) {																
									//同步期间再次更新的数据会重新设置更新时间
									element.setUpdateTimestamp(0);
									// The timestamp is cleared before persisting, so a flush that
									// arrives during the write sets a new one and the element
									// stays queued.
									getICacheExtension().persist(element.getCacheObject());
									element.setPersistTimestamp(System.currentTimeMillis());
									//数据同步到数据库中后，没有再次更新则从map中清除
									map.computeIfPresent(entry.getKey(), (key, value) -> value.getUpdateTimestamp() == 0 ? null : value);

								}
							}else{
								// A zero timestamp means the element was already written
								// elsewhere, for example by flushImmediately, so its entry is
								// dropped.
								map.remove(entry.getKey());
							}
							// A successful write, or an element that is not yet due, resets the
							// failure count.
							element.setRetryNum(0);
						}
						catch(Exception e){
							String message = "";
							
							if(element != null){
								element.setRetryNum(element.getRetryNum()+1);
								if(element.getUpdateTimestamp() == 0){
									//同步失败，恢复更新时间
									element.setUpdateTimestamp(updateTimestamp);
								}
								// After three consecutive failures, the element is dropped from
								// the queue without being written.
								if(element.getRetryNum() >= 3){
									map.remove(entry.getKey());
								}
							}
							mLogger.error("同步数据库异常:"+message,e);
						}
					}							
					
					// Covers a shutdown flag that was set while this pass was running rather than
					// during the sleep.
					if(isShutDown && map.size()>0){
						onShutdown();
					}
			}
			catch(Throwable e){
				mLogger.error("sync task error",e);
				e.printStackTrace();
			}
		}
	}
	
	private void onShutdown(){
		for (CacheElement cacheElement: map.values()) {
			getICacheExtension().persist(cacheElement.getCacheObject());
		}
		
		map.clear();
		
		// Wakes any thread blocked in waitEnd on this task's monitor.
		synchronized (this) {
			notifyAll();
			mLogger.debug("notifyAll {}  map size {}", getName(),map.size());
		}			
	}
	
	private ICacheConfigurationService getConfigsService(){
		
		if(cacheConfigurationService == null){
			cacheConfigurationService = (ICacheConfigurationService)MercuryPlatform.getBean("Mercury.CacheConfigurationService");
		}
		return cacheConfigurationService;
	}
	
	public void shutdown(){
		
		isShutDown = true;
		
		interrupt();
	}
	
	public void waitEnd(){
		
		mLogger.debug("wait on thread {} map size{} ", getName(),map.size());
		
		synchronized (this) {
			// With nothing pending, no notification will follow, so the method returns at once.
			if(map.size() == 0){
				return ;
			}
			
			try {
				//120秒没有成功，继续走下去
				wait(120000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public int getSize(){
		return map.size();
	}
	
	public void addCacheElement(CacheElement cacheElement){
		// An element already queued under its hash code is kept, so flushing it again does not
		// replace the entry.
		if(map.get(cacheElement.hashCode()) == null){
			map.put(cacheElement.hashCode(), cacheElement);
		}
	}
	
	public void removeCacheElement(CacheElement cacheElement){
		map.remove(cacheElement.hashCode());
	}
	
	private ICacheExtension getICacheExtension(){
		if(cacheExtension == null){
			Object[] obj = MercuryExtensionPlatform.getExtensionInstance(ICacheExtension.class.getName());
			cacheExtension = (ICacheExtension)obj[0];			
		}
		return cacheExtension;
	}
}
