/*
 * Runs the example context once. It looks up employees by id, index, composite index and key
 * string, then updates one and shows the table keeps the old row until flush. Finally it removes
 * another and prints the sizes, calling the JMX get and compare along the way. The context is
 * closed in finally, so the cache shuts down even when a step throws.
 */
package com.melsaro.cache.example;

import com.melsaro.cache.ICacheService;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 示例：载入缓存模块，查询、更新、写回、移除，并通过 JMX 查看缓存
 */
public class CacheExample {
	/**
	 * invoke and the MBean test both reach the cache MBean under this name.
	 */
	public static final String MBEAN_NAME = "com.melsaro.cache.core:name=Mercury.CacheMBean,type=MercuryCacheMBean";

	public static void main(String[] args) throws Exception {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example-context.xml");
		try {
			ICacheService cacheService = context.getBean(ICacheService.class);
			EmployeeCacheExtension extension = context.getBean(EmployeeCacheExtension.class);
			String className = Employee.class.getName();

			// 1L matches the Long type of empNo.
			Employee first = (Employee) cacheService.get(className, "empNo", 1L);
			System.out.println("按主键查询: " + first);
			System.out.println("再次按主键查询，命中缓存、同一实例: " + (cacheService.get(className, "empNo", 1L) == first));
			System.out.println("按索引 name 查询: " + cacheService.get(className, "name", "王五"));
			System.out.println("按联合索引 dept,level 查询: " + cacheService.get(className,
					new String[] { "dept", "level" }, new Object[] { "研发部", 5 }));
			System.out.println("按键串查询: " + cacheService.get(className + "#empNo=2"));

			String key = className + "#empNo=1";
			first.setLevel(4);
			cacheService.update(first);
			// update alone does not write, so the row still shows level 3 until the flush below.
			System.out.println("更新后，表中: " + extension.row(1L));
			System.out.println("JMX compare:" + System.lineSeparator() + invoke("compare", key));
			cacheService.flush(first);
			System.out.println("flush 后，表中: " + extension.row(1L));
			System.out.println("JMX compare: " + invoke("compare", key));

			// Id 3 hits the entry loaded by the name lookup above, and remove writes and drops it
			// with its indexes. Employees 1 and 2 stay, giving a size of 2 and an index size of 4.
			cacheService.remove(cacheService.get(className, "empNo", 3L));
			System.out.println("缓存大小: " + cacheService.getSize() + "，索引大小: " + cacheService.getIndexSize());
			System.out.println("JMX get: " + invoke("get", key));
		} finally {
			context.close();
		}
	}

	/** 通过平台 MBeanServer 调用缓存模块 MBean 的操作 */
	public static Object invoke(String operation, String key) throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// The signature array tells the server that the single argument is a String key.
		return server.invoke(new ObjectName(MBEAN_NAME), operation, new Object[] { key },
				new String[] { String.class.getName() });
	}
}
