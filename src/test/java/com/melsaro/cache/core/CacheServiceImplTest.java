/*
 * Runs the cache service against the example context: lookups by id, by a single or composite
 * index and by key string, and the inner entry behind a key. It covers flush and remove writing to
 * the extension's table, the errors update raises, and lookups that need a configuration and an
 * id. The extension's load counter shows which calls reached the table.
 */
package com.melsaro.cache.core;

import static org.junit.Assert.*;

import com.melsaro.cache.example.Employee;

import java.util.Arrays;

import org.junit.Test;

public class CacheServiceImplTest extends CacheContextSupport {

	@Test
	public void loadsOnMissOnceThenHitsById() {
		Employee first = employee(1);
		assertEquals("张三", first.getName());
		// The second lookup by the same id returns the same instance without asking the extension,
		// so loads stays at 1.
		assertSame(first, employee(1));
		assertEquals(1, extension.getLoads());
	}

	@Test
	public void findsByIndexAndCompositeIndex() {
		assertEquals(Long.valueOf(3), ((Employee) cacheService.get(EMPLOYEE, "name", "王五")).getEmpNo());
		Employee composite = (Employee) cacheService.get(EMPLOYEE, new String[] { "dept", "level" }, new Object[] { "研发部", 5 });
		assertEquals(Long.valueOf(2), composite.getEmpNo());
		// Two employees are loaded, each with a name index and a dept,level index, giving an index
		// size of 4.
		assertEquals(4, cacheService.getIndexSize());
		// 加载时建立的 name 索引直接命中
		assertSame(composite, cacheService.get(EMPLOYEE, "name", "李四"));
		assertEquals(2, extension.getLoads());
	}

	@Test
	public void getsByKeyStringConvertingTheValue() {
		// The key string names the class and the id attribute. The text 2 becomes the Long 2 that
		// empNo holds, so this hits the same entry as employee(2).
		Employee employee = (Employee) cacheService.get(EMPLOYEE + "#empNo=2");
		assertEquals("李四", employee.getName());
		assertSame(employee, employee(2));
	}

	@Test
	public void getInnerCacheByMainOrIndexKey() {
		Employee employee = employee(1);
		assertSame(employee, cacheService.getInnerCache(EMPLOYEE + "#empNo=1").getCacheObject());
		// The composite index key built when employee 1 was loaded also resolves to its entry, and
		// an id never loaded gives null.
		assertSame(employee, cacheService.getInnerCache(EMPLOYEE + "#dept=研发部,level=3").getCacheObject());
		assertNull(cacheService.getInnerCache(EMPLOYEE + "#empNo=2"));
	}

	@Test
	public void flushPersistsAtOnce() {
		Employee employee = employee(1);
		employee.setName("张三丰");
		cacheService.flush(employee);
		assertEquals("张三丰", extension.row(1L).getName());
	}

	@Test
	public void removePersistsPendingChangeAndDropsIndexes() {
		Employee employee = employee(1);
		// update only marks the change. remove still writes it to the table, drops the entry, its
		// indexes and its pending sync, and passes the object to the extension's onElementRemoved.
		employee.setLevel(4);
		cacheService.update(employee);
		cacheService.remove(employee);
		assertEquals(Integer.valueOf(4), extension.row(1L).getLevel());
		assertEquals(0, cacheService.getSize());
		assertEquals(0, cacheService.getIndexSize());
		assertEquals(0, context.getBean(Synchronizer.class).getSyncSize());
		assertEquals(Arrays.asList(employee), extension.getRemoved());

		employee(2);
		// Removing employee 2's name index leaves its dept,level index, so 1 remains. Removing the
		// entry by id then empties the cache.
		cacheService.removeIndex(EMPLOYEE + "#name=李四");
		assertEquals(1, cacheService.getIndexSize());
		cacheService.removeCache(EMPLOYEE + "#empNo=2");
		assertEquals(0, cacheService.getSize());
	}

	@Test
	public void updateRejectsUncachedObjectAndOtherInstance() {
		// An object never loaded is rejected, and so is a copy carrying the same id as a cached
		// one. Only the cached instance itself is accepted.
		RuntimeException notCached = assertThrows(RuntimeException.class, () -> cacheService.update(new Employee(1L, "张三", "研发部", 3)));
		assertEquals("出现了错误,服务器正在清理缓存", notCached.getMessage());
		Employee copy = employee(1).copy();
		RuntimeException otherInstance = assertThrows(RuntimeException.class, () -> cacheService.update(copy));
		assertEquals("出现了错误更新的cache引用不同", otherInstance.getMessage());
	}

	@Test
	public void lookupsNeedAConfigurationAndAnId() {
		assertTrue(cacheService.isCacheable(EMPLOYEE));
		assertFalse(cacheService.isCacheable("com.example.Unknown"));
		assertNull(cacheService.get("com.example.Unknown", "id", 1L));
		// A null id throws, and neither call reaches the extension, as the zero load count shows.
		assertThrows(RuntimeException.class, () -> cacheService.get(EMPLOYEE, "empNo", null));
		assertEquals(0, extension.getLoads());
	}
}
