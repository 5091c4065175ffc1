/*
 * Checks that the configuration service, once init has run, gives Employee's index attributes,
 * persist interval and id attribute. It gives null for a property-style key and for an unknown
 * class.
 */
package com.melsaro.cache.core;

import static org.junit.Assert.*;

import com.melsaro.cache.CacheConfiguration;
import com.melsaro.cache.example.Employee;

import org.junit.Test;

public class CacheConfigurationServiceImplTest {

	@Test
	public void readsIndexesAndSettingsOfEachConfiguredClass() {
		CacheConfigurationServiceImpl service = new CacheConfigurationServiceImpl();
		service.init();
		String className = Employee.class.getName();
		CacheConfiguration config = service.getCacheConfiguration(className);
		// Each entry is one index, and a comma joins the attributes of a composite index, here
		// dept and level.
		assertArrayEquals(new String[] { "name", "dept,level" }, config.getAttrName());
		assertEquals(1000, config.getPerTimeMillis());
		assertEquals("empNo", config.getIdAttrName());
		assertNull(service.getCacheConfiguration(className + ".perTimeMillis"));
		assertNull(service.getCacheConfiguration("com.example.Unknown"));
	}
}
