package com.gxlu.mercury.extension.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * 替身：Mercury 平台的扩展点注册表。在 mercury-cache.xml 中声明为 Bean，
 * 载入缓存模块的 Spring 上下文所建的每个 Bean 都登记在此；某扩展点的实现即登记的 Bean 中该接口类型者。
 * 登记的实例一直保留到上下文关闭之后，关闭缓存模块时仍可用来持久化。
 */
public class MercuryExtensionPlatform implements BeanPostProcessor {
	private static MercuryExtensionPlatform current;
	private final List<Object> beans = new CopyOnWriteArrayList<Object>();

	public MercuryExtensionPlatform() {
		current = this;
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) {
		return bean;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) {
		beans.add(bean);
		return bean;
	}

	public static Object[] getExtensionInstance(String extensionName) {
		try {
			Class<?> extensionClass = Class.forName(extensionName);
			List<Object> instances = new ArrayList<Object>();
			for (Object bean : current.beans) {
				if (extensionClass.isInstance(bean)) {
					instances.add(bean);
				}
			}
			return instances.toArray();
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("未知的扩展点 " + extensionName, e);
		}
	}
}
