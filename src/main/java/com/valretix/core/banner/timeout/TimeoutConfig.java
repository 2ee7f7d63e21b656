/*
 * Holds a timeout in milliseconds with a floor of 3000: a negative setting becomes 3000, and
 * getTimeout never returns less than 3000.
 */
package com.valretix.core.banner.timeout;

/**
 * @desc : 超时时长配置
 */
public class TimeoutConfig {

	private static final int DEFAULT_TIMEOUT = 3000;
	private int timeout = DEFAULT_TIMEOUT;

	public int getTimeout() {
		return timeout <= DEFAULT_TIMEOUT ? DEFAULT_TIMEOUT : timeout;
	}

	public TimeoutConfig setTimeout(int timeout) {
		this.timeout = timeout < 0 ? DEFAULT_TIMEOUT : timeout;
		return this;
	}
}
