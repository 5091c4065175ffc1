/*
 * Acts as the cache's data source. get scans the in-memory table for the first row whose named
 * properties equal the key's values and returns a copy. persist stores a copy keyed by empNo, and
 * removals are recorded. A load counter and the afterPersist hook let tests see how often the
 * cache loaded and step in after each write.
 */
package com.melsaro.cache.example;

import com.melsaro.cache.ICacheExtension;
import com.melsaro.cache.KeyExpression;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * 示例扩展：以内存中的员工表代替数据库
 */
public class EmployeeCacheExtension implements ICacheExtension {
	/**
	 * Rows are copies, so a change to a cached object reaches the table only through persist.
	 */
	private final Map<Long, Employee> table = new ConcurrentHashMap<Long, Employee>();
	private final AtomicInteger loads = new AtomicInteger();
	private final List<Object> removed = new CopyOnWriteArrayList<Object>();
	private volatile Runnable afterPersist;

	public EmployeeCacheExtension() {
		// afterPersist is still null here, so seeding runs no hook.
		persist(new Employee(1L, "张三", "研发部", 3));
		persist(new Employee(2L, "李四", "研发部", 5));
		persist(new Employee(3L, "王五", "市场部", 3));
	}

	@Override
	public Object get(KeyExpression ke) {
		// The count goes up before the scan, so a lookup that finds nothing still counts.
		loads.incrementAndGet();
		for (Employee row : table.values()) {
			if (matches(row, ke)) {
				// If several rows match, the one the map iterates first is returned.
				return row.copy();
			}
		}
		return null;
	}

	private boolean matches(Employee row, KeyExpression ke) {
		try {
			for (int i = 0; i < ke.getAttrName().length; i++) {
				// A name may be a nested path such as manager.level. A null along the path or a
				// missing property throws and counts as no match. Values must also share a type,
				// since Long 3 does not equal Integer 3.
				if (!Objects.equals(PropertyUtils.getProperty(row, ke.getAttrName()[i]), ke.getValue()[i])) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String getClassName(Object obj) {
		return obj.getClass().getName();
	}

	@Override
	public void persist(Object obj) {
		Employee employee = (Employee) obj;
		// A null empNo makes ConcurrentHashMap throw NullPointerException.
		table.put(employee.getEmpNo(), employee.copy());
		if (afterPersist != null) {
			// The hook runs on the caller's thread after the row is stored.
			afterPersist.run();
		}
	}

	@Override
	public void onElementRemoved(Object obj) {
		removed.add(obj);
		System.out.println("移出缓存: " + obj);
	}

	/** 表中的行（数据库中的数据） */
	public Employee row(Long empNo) {
		return table.get(empNo);
	}

	/** 通过扩展加载的次数 */
	public int getLoads() {
		return loads.get();
	}

	/** 每次写表之后执行（测试用） */
	public void setAfterPersist(Runnable afterPersist) {
		this.afterPersist = afterPersist;
	}

	public List<Object> getRemoved() {
		return removed;
	}
}
