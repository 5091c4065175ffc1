package com.gxlu.mercury;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 替身：Mercury 平台的 Bean 查找，由载入缓存模块的 Spring 上下文提供。
 * 在 mercury-cache.xml 中声明为 Bean，上下文启动时交给它。
 */
public class MercuryPlatform implements ApplicationContextAware {
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	public static Object getBean(String name) {
		return context.getBean(name);
	}
}
