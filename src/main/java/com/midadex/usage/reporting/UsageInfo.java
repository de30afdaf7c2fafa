/*
 * Running totals for one component type on one day: summed incremental usage, summed unreported
 * seconds, and the distinct polled URLs that contributed. The constructor records the first entry,
 * and addUsage folds in each later one. A URL that was already seen collapses into the set, so the
 * set size counts instances.
 */
package com.midadex.usage.reporting;

import java.util.HashSet;
import java.util.Set;

public class UsageInfo {
	private long usage;	
	private long unreportedTime;	
	private final Set<String> polledUrls;

	public UsageInfo(long usage, long unreportedTime, String polledUrl) {
		this.usage = usage;
		this.unreportedTime = unreportedTime;
		this.polledUrls = new HashSet<String>();
		this.polledUrls.add(polledUrl);
	}

	public long getUsage() {
		return usage;
	}
	
	public long getUnreportedTime() {
		return unreportedTime;
	}

	/**
	 * Returns the live set, so callers see later additions.
	 */
	public Set<String> getPolledUrls() {
		return polledUrls;
	}

	public void addUsage(Long incrementalUsage, long unreportedTime, String polledUrl) {
		this.usage = incrementalUsage + usage;
		this.unreportedTime = unreportedTime + this.unreportedTime;
		this.polledUrls.add(polledUrl);
	}
}
