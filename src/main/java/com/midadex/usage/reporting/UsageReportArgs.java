/*
 * Parses command-line arguments, given as name/value pairs, into report settings and checks that
 * the paths exist. Defaults are set first, then recognised names override them; names are matched
 * case-insensitively and unknown names are ignored. Construction throws IllegalArgumentException
 * unless --app-dir is given and exists and the log directory resolved under it exists.
 */
package com.midadex.usage.reporting;

import java.io.File;

public class UsageReportArgs {
	private String appDir;
	private String usageLogDir;
	private String usageReportDir;
	private boolean overwrite;
	
	public UsageReportArgs(String[] args) {
		this.usageLogDir = "logs/usage";
		this.usageReportDir = "reports/usage";
		this.overwrite = true;
		
		if(args == null) {
			throw new IllegalArgumentException("--app-dir argument must be provided.");
		}
		
		// An odd count means a name has no value; for example, {"--app-dir"} on its own is
		// rejected here.
		if(args.length % 2 != 0) {
			throw new IllegalArgumentException("An argument name or value is missing.");
		}
		
		// When the same name appears twice, the later pair wins.
		for(int i=0; i+1 < args.length; i=i+2) {
			String argName = args[i];
			String argValue = args[i+1];
			if("--app-dir".equalsIgnoreCase(argName)) {
				setAppDir(argValue);
			} else if("--usage-log-dir".equalsIgnoreCase(argName)) {
				setUsageLogDir(argValue);
			} else if("--usage-report-dir".equalsIgnoreCase(argName)) {
				setUsageReportDir(argValue);
			} else if("--overwrite".equalsIgnoreCase(argName)) {
				setOverwrite(argValue);
			}
		}
		
		if(appDir == null) {
			throw new IllegalArgumentException("--app-dir argument must be provided.");
		} else if(!new File(appDir).exists()) {
			throw new IllegalArgumentException("app-dir must exist, given app-dir was: " + appDir);
		}
		// The log directory is always resolved as app-dir, then the separator, then usage-log-dir,
		// so the value is appended to app-dir even if it is absolute.
		String usageLogDirPath = appDir + File.separator + usageLogDir;
		if(!new File(usageLogDirPath).exists()) {
			throw new IllegalArgumentException("usage-log-dir must exist, given usage-log-dir was: " + usageLogDirPath);
		}
	}

	public String getAppDir() {
		return appDir;
	}

	public void setAppDir(String appDir) {
		this.appDir = appDir;
	}

	public String getUsageLogDir() {
		return usageLogDir;
	}

	public void setUsageLogDir(String usageLogDir) {
		this.usageLogDir = usageLogDir;
	}

	public String getUsageReportDir() {
		return usageReportDir;
	}

	public void setUsageReportDir(String usageReportDir) {
		this.usageReportDir = usageReportDir;
	}

	public boolean shouldOverwrite() {
		return overwrite;
	}

	public void setOverwrite(String overwrite) {
		// Any other value, including null, turns overwrite off; when the flag is absent, the
		// default of true stays.
		if("y".equalsIgnoreCase(overwrite) || "yes".equalsIgnoreCase(overwrite) || "true".equalsIgnoreCase(overwrite)) {
			this.overwrite = true;
		} else {
			this.overwrite = false;
		}
	}
}
