/*
 * Checks key building and parsing: a key is the class name, a #, then attr=value pairs joined by
 * commas.
 */
package com.melsaro.cache.core;

import static org.junit.Assert.*;

import com.melsaro.cache.KeyExpression;
import com.melsaro.cache.example.Employee;

import org.junit.Test;

public class DefaultCacheKeyTest {
	private static final String EMPLOYEE = Employee.class.getName();
	private final DefaultCacheKey cacheKey = new DefaultCacheKey();

	@Test
	public void compositeKeyIsNullWhenAValueIsNull() {
		String[] attrNames = { "dept", "level" };
		assertEquals(EMPLOYEE + "#dept=研发部,level=5", cacheKey.getKey(EMPLOYEE, attrNames, new Object[] { "研发部", 5 }));
		// A null in any value of a composite key gives no key at all.
		assertNull(cacheKey.getKey(EMPLOYEE, attrNames, new Object[] { "研发部", null }));
	}

	@Test
	public void keyExpressionConvertsValuesToFieldTypesThroughNestedAttributes() {
		KeyExpression ke = cacheKey.getKeyExpression(EMPLOYEE + "#empNo=2,manager.level=3");
		assertEquals(EMPLOYEE, ke.getClassName());
		assertArrayEquals(new String[] { "empNo", "manager.level" }, ke.getAttrName());
		// empNo is a Long, and manager.level reaches an Integer through the manager field, so the
		// texts 2 and 3 become 2L and 3.
		assertArrayEquals(new Object[] { 2L, 3 }, ke.getValue());
	}
}
