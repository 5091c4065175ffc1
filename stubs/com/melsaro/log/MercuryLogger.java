package com.melsaro.log;

import org.slf4j.Logger;

/**
 * 替身：Mercury 平台日志门面的最小实现，交给 slf4j 输出。
 * 只含缓存模块调用的方法；{} 占位符与末尾的异常参数按 slf4j 的规则处理。
 */
public class MercuryLogger {
	private final Logger logger;

	MercuryLogger(Logger logger) {
		this.logger = logger;
	}

	public void debug(String format, Object... args) {
		logger.debug(format, args);
	}

	public void info(String format, Object... args) {
		logger.info(format, args);
	}

	public void warn(String format, Object... args) {
		logger.warn(format, args);
	}

	public void error(String format, Object... args) {
		logger.error(format, args);
	}
}
