/*
 * Builds one CacheConfiguration per cacheable class from every config.properties on the classpath,
 * which Spring merges into one Properties, and serves them by class name. init must run before
 * lookups, since the map stays empty until then.
 */
package com.melsaro.cache.core;

import com.melsaro.cache.CacheConfiguration;
import com.melsaro.cache.ICacheConfigurationService;
import com.melsaro.log.MercuryLogger;
import com.melsaro.log.MercuryLoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.core.io.support.PropertiesLoaderUtils;

public class CacheConfigurationServiceImpl implements ICacheConfigurationService {
	private MercuryLogger mLogger = MercuryLoggerFactory.getLogger(CacheServiceImpl.class);
	private Map<String,CacheConfiguration> map = new HashMap<String,CacheConfiguration>(); 
	public CacheConfigurationServiceImpl(){
	}
	public void init(){
		Properties props;
		try {
			props = PropertiesLoaderUtils.loadAllProperties("config.properties");
			for(Object key:props.keySet()){
				String strKey = key.toString();
				// Keys ending in perTimeMillis or idKeyName are options of another entry; every
				// other key is a class name whose value lists its indexes separated by '#', e.g.
				// "code#name,type" gives the indexes {"code", "name,type"}.
				if(!strKey.endsWith("perTimeMillis") && !strKey.endsWith("idKeyName")){
					CacheConfiguration config = new CacheConfiguration();
					config.setClassName(strKey);
					if(props.get(strKey+".perTimeMillis")!=null)
						config.setPerTimeMillis(Integer.parseInt(props.get(strKey+".perTimeMillis").toString()));
					if(props.get(strKey+".idKeyName")!=null)
						config.setIdAttrName(props.get(strKey+".idKeyName").toString());
					if(props.get(key)!=null&&props.get(key).toString().length()>0)
						config.setAttrName(props.get(key).toString().split("#"));
					map.put(strKey, config);
				}
			}
			mLogger.info("初始化缓存模块完成，缓存Class类型共  {} 个", map.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public CacheConfiguration getCacheConfiguration(String className) {
		// Null for an unconfigured class, which isCacheable treats as not cacheable.
		return map.get(className);
	}

}
