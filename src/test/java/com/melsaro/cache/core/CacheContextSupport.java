/*
 * Base for the cache tests: each test gets the cache service and the Employee extension from a
 * freshly loaded example context. A helper fetches an Employee by empNo.
 */
package com.melsaro.cache.core;

import com.melsaro.cache.ICacheService;
import com.melsaro.cache.example.Employee;
import com.melsaro.cache.example.EmployeeCacheExtension;

import org.junit.After;
import org.junit.Before;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 每个测试载入示例的上下文，测试后关闭（同一 JVM 中只能有一个未命名的 CacheManager）
 */
public abstract class CacheContextSupport {
	protected static final String EMPLOYEE = Employee.class.getName();
	protected ClassPathXmlApplicationContext context;
	protected ICacheService cacheService;
	protected EmployeeCacheExtension extension;

	@Before
	public void openContext() {
		context = new ClassPathXmlApplicationContext("example-context.xml");
		cacheService = context.getBean(ICacheService.class);
		extension = context.getBean(EmployeeCacheExtension.class);
	}

	@After
	public void closeContext() {
		context.close();
	}

	protected Employee employee(long empNo) {
		// The long argument is boxed to Long, the type of empNo. The cast assumes the class key
		// holds Employees, and a miss reaches the extension, as its load count shows.
		return (Employee) cacheService.get(EMPLOYEE, "empNo", empNo);
	}
}
