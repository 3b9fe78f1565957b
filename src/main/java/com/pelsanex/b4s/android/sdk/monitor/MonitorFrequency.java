package com.pelsanex.b4s.android.sdk.monitor;

/**
 * How often a {@link MonitorHandler} wants to be monitored, from the lowest to the highest.
 */
public enum MonitorFrequency {
	Background,
	Ranging,
	Continuous;

	/**
	 * @return the higher of both; null counts as the lowest
	 */
	public static MonitorFrequency max(MonitorFrequency a, MonitorFrequency b) {
		if (a == null)
			return b;
		if (b == null)
			return a;
		return a.compareTo(b) >= 0 ? a : b;
	}
}
