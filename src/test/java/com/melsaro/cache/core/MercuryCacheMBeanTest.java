/*
 * With one update pending, reads the cache MBean's size attributes and calls its get and compare
 * operations through the platform MBean server. It then checks compare again after flush has
 * written the change.
 */
package com.melsaro.cache.core;

import static org.junit.Assert.*;
import static com.melsaro.cache.example.CacheExample.invoke;

import com.melsaro.cache.example.CacheExample;
import com.melsaro.cache.example.Employee;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class MercuryCacheMBeanTest extends CacheContextSupport {

	@Test
	public void showsCacheStateAndDifferencesOverJmx() throws Exception {
		Employee employee = employee(1);
		employee.setLevel(4);
		cacheService.update(employee);

		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName(CacheExample.MBEAN_NAME);
		// One employee is cached, with one unsynced update and two indexes: name and dept,level.
		assertEquals(1, server.getAttribute(name, "CacheSize"));
		assertEquals(1, server.getAttribute(name, "SyncSize"));
		assertEquals(2, server.getAttribute(name, "IndexSize"));
		String indexKey = EMPLOYEE + "#name=张三";
		assertTrue(invoke("get", indexKey).toString().contains(",Level=4"));
		// compare lists each differing property with its cached and table values. After flush the
		// two agree, and a key not in the cache reports an empty cache.
		assertEquals("Level\t缓存=4\t数据库=3" + System.lineSeparator(), invoke("compare", indexKey));

		cacheService.flush(employee);
		assertEquals("缓存与数据库一致", invoke("compare", indexKey));
		assertEquals("缓存是空", invoke("compare", EMPLOYEE + "#empNo=2"));
	}
}
