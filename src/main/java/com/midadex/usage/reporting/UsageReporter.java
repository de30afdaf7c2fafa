/*
 * Command-line tool that reads usage logs and turns the usage value in each line into per-day
 * totals for each component type. From those it finds weekly, monthly and yearly peak days and
 * writes them as comma-separated report files. reportUsage fixes the order: log files are sorted
 * by the date in their names and parsed into DAILY_COMPONENT_USAGE. computePeriodicUsage then
 * fills the three periodic maps from the daily one, and only after that are the daily, weekly and
 * combined yearly-plus-monthly reports written. All results live in static maps and the static
 * appName, so repeated calls in one JVM accumulate.
 */
package com.midadex.usage.reporting;

import com.midadex.usage.LogEntry;
import com.midadex.usage.collection.UsageCollector;
import com.midadex.usage.logger.UsageLogger;
import com.midadex.usage.util.DateUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class UsageReporter {
	/**
	 * Each suffix is appended to the component type to name a report file; the monthly peaks go
	 * into the yearly file.
	 */
	private static final String DAILY_REPORT_FILE_NAME = "-daily-usage.txt";
	private static final String WEEKLY_REPORT_FILE_NAME = "-weekly-usage.txt";
	private static final String YEARLY_REPORT_FILE_NAME = "-yearly-usage.txt";
	private static final Logger LOGGER = Logger.getLogger(UsageReporter.class.getName());
	/**
	 * Keyed by component type, then by logged day; the inner maps are TreeMaps, so days iterate in
	 * date order when the reports are written.
	 */
	private static final Map<String, Map<Date, UsageInfo>> DAILY_COMPONENT_USAGE = new HashMap<String, Map<Date, UsageInfo>>();
	/**
	 * Keyed by component type, then by period start date; each value holds only the peak day of
	 * that period.
	 */
	private static final Map<String, Map<Date, PeriodicUsageInfo>> WEEKLY_COMPONENT_USAGE = new HashMap<String, Map<Date, PeriodicUsageInfo>>();
	private static final Map<String, Map<Date, PeriodicUsageInfo>> MONTHLY_COMPONENT_USAGE = new HashMap<String, Map<Date, PeriodicUsageInfo>>();
	private static final Map<String, Map<Date, PeriodicUsageInfo>> YEARLY_COMPONENT_USAGE = new HashMap<String, Map<Date, PeriodicUsageInfo>>();
	/**
	 * Written between the yearly and monthly sections: a row of one empty string, which writes a
	 * blank line, then a comment row.
	 */
	private static final List<List<String>> MONTHLY_REPORT_HEADER = new ArrayList<List<String>>();
	
	static {
		MONTHLY_REPORT_HEADER.add(Collections.singletonList(""));
		MONTHLY_REPORT_HEADER.add(Collections.singletonList("#peak usage values for each month"));
	}
	
	/**
	 * Taken from the first non-comment log line and used in every report header; if no line is
	 * read it stays null, and the header then reads "null".
	 */
	private static String appName = null;

	/**
	 * Any failure, including a bad argument, is logged and then rethrown, so the process ends with
	 * the exception.
	 */
	public static void main(String[] args) throws Exception {
		try {
			final UsageReportArgs reportArgs = new UsageReportArgs(args);
			reportUsage(reportArgs);
		
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw e;
		}
	}
	private static void reportUsage(UsageReportArgs reportArgs) {
		final String usageLogDir = reportArgs.getAppDir() + File.separator + reportArgs.getUsageLogDir();
		final String usageReportDir = reportArgs.getAppDir() + File.separator + reportArgs.getUsageReportDir();
		List<File> usageLogs = getUsageLogs(usageLogDir);		
		
		// computePeriodicUsage reads the daily map, and the weekly and yearly writers read only
		// the periodic maps, so these calls must keep this order.
		computeDaywiseUsage(usageLogs);
		computePeriodicUsage();
		writeDailyReport(usageReportDir, reportArgs.shouldOverwrite());
		writeWeeklyReport(usageReportDir, reportArgs.shouldOverwrite());
		writeMonthlyAndYearlyReport(usageReportDir, reportArgs.shouldOverwrite());
		
		LOGGER.log(Level.INFO, "Reports generated successfully.\nUsage reports are stored at: " + usageReportDir);
	}
	private static List<File> getUsageLogs(String usageLogDir) {
		// listFiles matches by extension, so the suffix is passed with its first character
		// removed; false keeps the search out of subdirectories.
		Collection<File> usageLogCollection = FileUtils.listFiles(new File(usageLogDir), new String[] { UsageCollector.USAGE_LOG_FILE_SUFFIX.substring(1) }, false);		
		List<File> usageLogFiles = new ArrayList<File>(usageLogCollection);
		// Files must be in date order because each entry is compared with the previous entry for
		// the same URL, and that entry has to come from an earlier line.
		Collections.sort(usageLogFiles, USAGE_LOG_FILE_COMPARATOR);
		return usageLogFiles;
	}
	
	/**
	 * Orders files by the date between the collector prefix and suffix in their names; a name that
	 * does not parse stops the whole sort with a RuntimeException.
	 */
	private static final Comparator<File> USAGE_LOG_FILE_COMPARATOR = new Comparator<File>() {
		@Override
		public int compare(File f1, File f2) {
			if(f1 == null || f2 == null) {
				throw new NullPointerException("file cannot be null");
			}
			Date startDate1;
			try {
				startDate1 = getStartDate(f1.getName());
			} catch (ParseException e) {
				throw new RuntimeException("Error comparing file " + f1.getPath(), e);
			}
			Date startDate2;
			try {
				startDate2 = getStartDate(f2.getName());
			} catch (ParseException e) {
				throw new RuntimeException("Error comparing file " + f2.getPath(), e);
			}
			return startDate1.compareTo(startDate2);
		}
		
		private Date getStartDate(String logFileName) throws ParseException {
			// Appending "-01" turns the middle part of the name into a full date for
			// parseDateOnly, so each file sorts by the first day it names.
			String firstDayOfMonth = logFileName.replace(UsageCollector.USAGE_LOG_FILE_PREFIX, "").replace(UsageCollector.USAGE_LOG_FILE_SUFFIX, "") + "-01";
			return DateUtil.parseDateOnly(firstDayOfMonth);
		}
	};
	
	private static void computeDaywiseUsage(List<File> usageLogFiles) {
		// Holds the latest entry for each polled URL across all files, so a counter that continues
		// from one file into the next is still compared with its last value.
		Map<String, LogEntry> lastSeenLogEntries = new HashMap<String, LogEntry>();
		for(File usageLogFile: usageLogFiles) {
			FileInputStream inputStream = null;
			BufferedReader reader = null;
			String logLine = null;
			int lineNumber = 0;
			try {
				inputStream = new FileInputStream(usageLogFile);
				reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				while((logLine = reader.readLine()) != null) {
					lineNumber++;
					if(logLine.startsWith("#")) {
						// ignore comments
						continue;
					}
					LogEntry currentLogEntry = new LogEntry(logLine);
					LogEntry prevLogEntry = lastSeenLogEntries.get(currentLogEntry.getPolledUrl());
					if(appName == null) {
						appName = currentLogEntry.getAppName();
					}
					computeIncrementalUsage(currentLogEntry, prevLogEntry);
					// This is stored only after the calculation, so the next line for this URL is
					// compared with this one.
					lastSeenLogEntries.put(currentLogEntry.getPolledUrl(), currentLogEntry);
				}
			} catch (Exception e) {
				LOGGER.severe("Error while reading usage log at: " + usageLogFile.getPath());
				if(lineNumber > 0) {
					LOGGER.severe("Offending line number:" + lineNumber);
				}
				if(logLine != null) {
					LOGGER.severe("Offending line " + logLine + "<--");
				}
				throw new RuntimeException(e);
			} finally {
				IOUtils.closeQuietly(inputStream);
				IOUtils.closeQuietly(reader);
			}
		}
	}

	/**
	 * Converts a logged value into the usage added since the previous entry for the same URL, then
	 * adds it to that day's totals.
	 */
	private static void computeIncrementalUsage(LogEntry currentLogEntry, LogEntry prevLogEntry) throws ParseException {
		long incrementalUsage = 0;
		long unreportedTime = 0;
		
		// The first entry for a URL counts its whole logged value, because there is no earlier
		// value to subtract.
		if(prevLogEntry == null) {
			//first time that this endpoint has been polled
			incrementalUsage = currentLogEntry.getLoggedUsage();
			unreportedTime = 0;
		} else {
			// Example with the same start time: previous logged 500, current 800, so 300 is added.
			if(prevLogEntry.getComponentStartTime().equals(currentLogEntry.getComponentStartTime())) {
				// case of no component restart -- compute incremental usage as difference b/w current and prev logged usage
				incrementalUsage = currentLogEntry.getLoggedUsage() - prevLogEntry.getLoggedUsage();
				unreportedTime = 0;
			} else {
				// case of component restart -- incremental usage is current logged usage, unreported time is the gap between the old component's last logged run time and the current component's start
				incrementalUsage = currentLogEntry.getLoggedUsage();
				// Example: starts 10000 s apart, old ran 3000 s when last logged, giving 7000 s
				// unlogged; the current component's run time is all counted in its logged usage.
				unreportedTime = (currentLogEntry.getComponentStartTime().getTime() - prevLogEntry.getComponentStartTime().getTime())/1000;
				unreportedTime = unreportedTime - prevLogEntry.getSecondsSinceStart();
			}
		}
		
		// The amount is added to the current entry's day, even when part of it built up on an
		// earlier day.
		updateDailyUsage(incrementalUsage, unreportedTime, currentLogEntry);
	}

	private static void updateDailyUsage(long incrementalUsage, long unreportedTime, LogEntry logEntry) {
		// The per-type day map is created on first use; entries are keyed by the logged date
		// without its time, so all entries from one day merge.
		Map<Date, UsageInfo> daywiseUsage = DAILY_COMPONENT_USAGE.get(logEntry.getComponentType());
		if(daywiseUsage == null) {
			daywiseUsage = new TreeMap<Date, UsageInfo>();
			DAILY_COMPONENT_USAGE.put(logEntry.getComponentType(), daywiseUsage);
		}
		// A second URL on the same day adds to the totals and to the URL set, whose size becomes
		// the instance count.
		UsageInfo usageInfo = daywiseUsage.get(logEntry.getLoggedDateOnly());
		if(usageInfo == null) {
			usageInfo = new UsageInfo(incrementalUsage, unreportedTime, logEntry.getPolledUrl());
			daywiseUsage.put(logEntry.getLoggedDateOnly(), usageInfo);
		} else {
			usageInfo.addUsage(incrementalUsage, unreportedTime, logEntry.getPolledUrl());
		}
	}

	private static void writeDailyReport(String usageReportDir, boolean overwrite) {
		for(String componentType: DAILY_COMPONENT_USAGE.keySet()) {
			String reportFileName = usageReportDir + File.separator + componentType + DAILY_REPORT_FILE_NAME;
			File reportFile = new File(reportFileName);
			// With overwrite off, an existing report stops the run. With it on, the old file is
			// deleted so UsageLogger recreates it and writes the header again.
			if(overwrite) {
				FileUtils.deleteQuietly(reportFile);
			} else if(reportFile.exists()) {
				throw new RuntimeException(reportFileName + " already exists!");
			}
			UsageLogger usageLogger;
			try {
				usageLogger = new UsageLogger(reportFileName, getCommonHeader());
				usageLogger.log(getDailyReportHeaders(componentType));
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Error writing report to file:" + reportFileName, e);
				throw new RuntimeException(e);
			}
			Map<Date, UsageInfo> daywiseUsage = DAILY_COMPONENT_USAGE.get(componentType);
			// Rows come out in date order because the inner map is a TreeMap; the columns are
			// date, usage, unreported seconds and distinct URL count.
			for(Map.Entry<Date, UsageInfo> dailyUsage: daywiseUsage.entrySet()) {
				List<String> reportLine = new ArrayList<String>();
				reportLine.add(DateUtil.getDateStringOnly(dailyUsage.getKey()));
				UsageInfo usageInfo = dailyUsage.getValue();
				reportLine.add(String.valueOf(usageInfo.getUsage()));
				reportLine.add(String.valueOf(usageInfo.getUnreportedTime()));
				reportLine.add(String.valueOf(usageInfo.getPolledUrls().size()));
				try {
					// Each row reopens the file in append mode; if a write fails, the partial
					// report is deleted.
					usageLogger.log(Collections.singletonList(reportLine));
				} catch (IOException e) {
					LOGGER.log(Level.SEVERE, "Error writing report to file:" + reportFileName, e);
					FileUtils.deleteQuietly(reportFile);
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Each day is offered to its week, month and year, and each period keeps the day with the
	 * highest usage.
	 */
	private static void computePeriodicUsage() {
		for(String componentType: DAILY_COMPONENT_USAGE.keySet()) {
			Map<Date, UsageInfo> daywiseUsage = DAILY_COMPONENT_USAGE.get(componentType);
			for(Map.Entry<Date, UsageInfo> dailyUsage: daywiseUsage.entrySet()) {
				Date weekStartDate = DateUtil.getWeekStartDate(dailyUsage.getKey());
				Date weekEndDate = DateUtil.getWeekEndDate(dailyUsage.getKey());
				computePeakUsage(componentType, weekStartDate, weekEndDate, WEEKLY_COMPONENT_USAGE, dailyUsage);
				
				Date monthStartDate = DateUtil.getMonthStartDate(dailyUsage.getKey());
				Date monthEndDate = DateUtil.getMonthEndDate(dailyUsage.getKey());
				computePeakUsage(componentType, monthStartDate, monthEndDate, MONTHLY_COMPONENT_USAGE, dailyUsage);
				
				Date yearStartDate = DateUtil.getYearStartDate(dailyUsage.getKey());
				Date yearEndDate = DateUtil.getYearEndDate(dailyUsage.getKey());
				computePeakUsage(componentType, yearStartDate, yearEndDate, YEARLY_COMPONENT_USAGE, dailyUsage);
			}
		}
		
	}

	private static void computePeakUsage(String componentType, Date periodStartDate, Date periodEndDate, Map<String, Map<Date, PeriodicUsageInfo>> periodicComponentUsage, Map.Entry<Date, UsageInfo> dailyUsage) {
		Map<Date, PeriodicUsageInfo> periodicUsage;
		if(periodicComponentUsage.containsKey(componentType)) {
			periodicUsage = periodicComponentUsage.get(componentType);
		} else {
			periodicUsage = new TreeMap<Date, PeriodicUsageInfo>();
			periodicComponentUsage.put(componentType, periodicUsage);
		}
		PeriodicUsageInfo periodicUsageInfo = periodicUsage.get(periodStartDate);
		UsageInfo dailyUsageInfo = dailyUsage.getValue();
		// A record is replaced only when usage is strictly greater, and days arrive in ascending
		// order, so a tie keeps the earlier day; with daily usage of 40, 70 and 70, the first 70
		// day stays the peak.
		if(periodicUsageInfo == null || dailyUsageInfo.getUsage() > periodicUsageInfo.getPeakUsage()) {
			// Unreported time and instance count are copied from the peak day alone; they are not
			// totals over the period.
			periodicUsageInfo = new PeriodicUsageInfo(periodStartDate, periodEndDate, dailyUsage.getKey(), dailyUsageInfo.getUsage(), dailyUsageInfo.getUnreportedTime(), dailyUsageInfo.getPolledUrls().size());
			periodicUsage.put(periodStartDate, periodicUsageInfo);
		}
	}

	private static void writeMonthlyAndYearlyReport(String usageReportDir, boolean overwrite) {
		// Every type that has daily data also has yearly and monthly entries, because
		// computePeriodicUsage fills all three together, so the monthly lookup below finds a map.
		Set<String> componentTypes = YEARLY_COMPONENT_USAGE.keySet();
		for(String componentType: componentTypes) {
			String reportFileName = usageReportDir + File.separator + componentType + YEARLY_REPORT_FILE_NAME;
			File reportFile = new File(reportFileName);
			if(overwrite) {
				FileUtils.deleteQuietly(reportFile);
			} else if(reportFile.exists()) {
				throw new RuntimeException(reportFileName + " already exists!");
			}
			UsageLogger usageLogger;
			try {
				usageLogger = new UsageLogger(reportFileName, getCommonHeader());
				// The file holds the yearly peaks, then a blank row, a comment row, the column
				// header again and the monthly peaks.
				usageLogger.log(getPeriodicReportHeaders(componentType));
				Map<Date, PeriodicUsageInfo> yearlyUsage = YEARLY_COMPONENT_USAGE.get(componentType);
				for(Map.Entry<Date, PeriodicUsageInfo> yearlyUsageEntry: yearlyUsage.entrySet()) {
					usageLogger.log(Collections.singletonList(getPeriodicUsageReportLine(yearlyUsageEntry.getValue())));
				}
				// switch to monthly report
				usageLogger.log(MONTHLY_REPORT_HEADER);
				usageLogger.log(getPeriodicReportHeaders(componentType));
				Map<Date, PeriodicUsageInfo> monthlyUsage = MONTHLY_COMPONENT_USAGE.get(componentType);
				for(Map.Entry<Date, PeriodicUsageInfo> monthlyUsageEntry: monthlyUsage.entrySet()) {
					usageLogger.log(Collections.singletonList(getPeriodicUsageReportLine(monthlyUsageEntry.getValue())));
				}
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Error writing report to file:" + reportFileName, e);
				FileUtils.deleteQuietly(reportFile);
				throw new RuntimeException(e);
			}
		}
	}

	private static void writeWeeklyReport(String usageReportDir, boolean overwrite) {
		Set<String> componentTypes = WEEKLY_COMPONENT_USAGE.keySet();
		for(String componentType: componentTypes) {
			String reportFileName = usageReportDir + File.separator + componentType + WEEKLY_REPORT_FILE_NAME;
			File reportFile = new File(reportFileName);
			if(overwrite) {
				FileUtils.deleteQuietly(reportFile);
			} else if(reportFile.exists()) {
				throw new RuntimeException(reportFileName + " already exists!");
			}
			UsageLogger usageLogger;
			try {
				usageLogger = new UsageLogger(reportFileName, getCommonHeader());
				usageLogger.log(getPeriodicReportHeaders(componentType));
				Map<Date, PeriodicUsageInfo> weeklyUsage = WEEKLY_COMPONENT_USAGE.get(componentType);
				for(Map.Entry<Date, PeriodicUsageInfo> weeklyUsageEntry: weeklyUsage.entrySet()) {
					usageLogger.log(Collections.singletonList(getPeriodicUsageReportLine(weeklyUsageEntry.getValue())));
				}
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Error writing report to file:" + reportFileName, e);
				FileUtils.deleteQuietly(reportFile);
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * The column order must match getPeriodicReportHeaders: from, to, peak date, peak usage,
	 * unreported seconds on the peak day, instance count.
	 */
	private static List<String> getPeriodicUsageReportLine(PeriodicUsageInfo periodicUsageInfo) {
		List<String> reportLine = new ArrayList<String>();
		reportLine.add(DateUtil.getDateStringOnly(periodicUsageInfo.getFromDate()));
		reportLine.add(DateUtil.getDateStringOnly(periodicUsageInfo.getToDate()));
		reportLine.add(DateUtil.getDateStringOnly(periodicUsageInfo.getPeakUsageDate()));
		reportLine.add(String.valueOf(periodicUsageInfo.getPeakUsage()));
		reportLine.add(String.valueOf(periodicUsageInfo.getUnreportedTime()));
		reportLine.add(String.valueOf(periodicUsageInfo.getInstanceCount()));
		return reportLine;
	}
	
	private static List<String> getCommonHeader() {
		// The timestamp is taken on each call, so each report records when it was written; any
		// comma in appName becomes a semicolon when logged.
		String firstLine = "#report generated for " + appName + " on " + DateUtil.getCurrentUtcTimeStampString();
		return Collections.singletonList(firstLine);
	}

	private static List<List<String>> getDailyReportHeaders(String componentType) {
		// The fourth cell, "#" followed by the component type, heads the column that holds the
		// count of distinct polled URLs.
		List<String> header = Arrays.asList("#date", "usage", "unreported time in seconds", "# " + componentType);
		return Collections.singletonList(header);
	}
	
	private static List<List<String>> getPeriodicReportHeaders(String componentType) {
		// The sixth cell heads the instance count column, matching the last value in
		// getPeriodicUsageReportLine.
		List<String> header = Arrays.asList("#from date", "to date", "peak usage date", "peak usage", "unreported time in seconds on peak day", "# " + componentType);
		return Collections.singletonList(header);
	}
}
