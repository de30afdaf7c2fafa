/*
 * Holds one reporting period (week, month or year) for a component type: the period bounds, the
 * day with the highest usage, that day's usage and unreported seconds, and how many distinct
 * polled URLs reported on that day. Every field is set once, in the constructor. UsageReporter
 * replaces the whole object when a later day has a higher peak.
 */
package com.midadex.usage.reporting;

import java.util.Date;

public class PeriodicUsageInfo {
	private final Date fromDate;
	private final Date toDate;
	private final Date peakUsageDate;
	private final long peakUsage;
	private final long unreportedTime;
	private final int instanceCount;
	
	public PeriodicUsageInfo(Date fromDate, Date toDate, Date peakUsageDate, long peakUsage, long unreportedTime, int instanceCount) {
		this.fromDate = fromDate;
		this.toDate = toDate;
		this.peakUsageDate = peakUsageDate;
		this.peakUsage = peakUsage;
		this.unreportedTime = unreportedTime;
		this.instanceCount = instanceCount;
	}

	public Date getFromDate() {
		return fromDate;
	}

	public Date getToDate() {
		return toDate;
	}

	public Date getPeakUsageDate() {
		return peakUsageDate;
	}

	public long getPeakUsage() {
		return peakUsage;
	}

	public long getUnreportedTime() {
		return unreportedTime;
	}

	public int getInstanceCount() {
		return instanceCount;
	}
}
