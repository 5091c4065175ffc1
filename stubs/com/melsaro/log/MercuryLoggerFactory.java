package com.melsaro.log;

import org.slf4j.LoggerFactory;

/**
 * 替身：Mercury 平台日志工厂的最小实现，按类取 slf4j 日志。
 */
public class MercuryLoggerFactory {
	public static MercuryLogger getLogger(Class<?> clazz) {
		return new MercuryLogger(LoggerFactory.getLogger(clazz));
	}
}
