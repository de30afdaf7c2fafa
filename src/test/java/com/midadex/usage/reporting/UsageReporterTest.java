/*
 * Writes two monthly usage logs for "shop" and runs UsageReporter.main over them, checking daily,
 * weekly and yearly reports per component type. The expected numbers show how usage is derived. A
 * day's usage is the growth in cumulative usage since the previous entry. A restarted component
 * counts again from zero, and the gap between its last log and its restart is reported as
 * unreported time.
 */
package com.midadex.usage.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class UsageReporterTest {
	/**
	 * Each log row is a logger timestamp, one of these middle parts, then start time, seconds
	 * since start and cumulative usage.
	 */
	static final String HEADER = "#Logger timestamp,entry type,EAC app name,polled url,asm/ dgraph start time,seconds since asm/ dgraph start,cumulative usage";
	static final String A1 = ",asm,shop,http://asm1:8006/assembler/admin?op=usage,";
	static final String A2 = ",asm,shop,http://asm2:8006/assembler/admin?op=usage,";
	static final String D1 = ",dgraph,shop,http://dgraph1:15000/admin?op=usage,";

	/** Writes a March and an October log, whose file names sort the other way round, under appDir/logs/usage. */
	static void writeLogs(Path appDir) throws IOException {
		Path logDir = Files.createDirectories(appDir.resolve("logs/usage"));
		// Lexically "2024-10" comes before "2024-3", so the chronological output below shows that
		// logs are ordered by date, not by file name.
		Files.write(logDir.resolve("usageStats-2024-3.log"), Arrays.asList(HEADER,
				"2024-03-30T10:00:00Z" + A1 + "2024-03-30T00:00:00Z,36000,100",
				"2024-03-30T10:00:00Z" + A2 + "2024-03-30T00:00:00Z,36000,50",
				"2024-03-30T10:00:00Z" + D1 + "2024-03-30T00:00:00Z,36000,400",
				"2024-03-31T10:00:00Z" + A1 + "2024-03-30T00:00:00Z,122400,160",
				// asm2 restarted at 08:00, 79200 s after it was last logged
				"2024-03-31T10:00:00Z" + A2 + "2024-03-31T08:00:00Z,7200,30",
				"2024-03-31T10:00:00Z" + D1 + "2024-03-30T00:00:00Z,122400,500"), StandardCharsets.UTF_8);
		Files.write(logDir.resolve("usageStats-2024-10.log"), Arrays.asList(HEADER,
				"2024-10-01T10:00:00Z" + A1 + "2024-03-30T00:00:00Z,16020000,1160",
				"2024-10-01T10:00:00Z" + D1 + "2024-03-30T00:00:00Z,16020000,520"), StandardCharsets.UTF_8);
	}

	/**
	 * Drops the first line, which names the application and holds a generation time that changes
	 * on every run.
	 */
	static List<String> report(Path appDir, String name) throws IOException {
		List<String> lines = Files.readAllLines(appDir.resolve("reports/usage/" + name), StandardCharsets.UTF_8);
		assertTrue(lines.get(0).startsWith("#report generated for shop on "), lines.get(0));
		return lines.subList(1, lines.size());
	}

	@Test
	public void writesDailyWeeklyAndYearlyReportsPerComponentType(@TempDir Path appDir) throws Exception {
		writeLogs(appDir);

		UsageReporter.main(new String[] { "--app-dir", appDir.toString() });

		// 03-30: 100 + 50 = 150. 03-31: asm1 grows 160 - 100 = 60, and the restarted asm2 counts
		// its 30 from zero, giving 90; unreported time is 03-31 08:00 minus 03-30 10:00 = 79200 s.
		// 10-01: only asm1 logs, 1160 - 160 = 1000, so the asm count is 1.
		assertEquals(Arrays.asList("#date,usage,unreported time in seconds,# asm",
				"2024-03-30,150,0,2", "2024-03-31,90,79200,2", "2024-10-01,1000,0,1"),
				report(appDir, "asm-daily-usage.txt"));
		// 400, then 500 - 400 = 100, then 520 - 500 = 20, with one Dgraph and no restarts.
		assertEquals(Arrays.asList("#date,usage,unreported time in seconds,# dgraph",
				"2024-03-30,400,0,1", "2024-03-31,100,0,1", "2024-10-01,20,0,1"),
				report(appDir, "dgraph-daily-usage.txt"));
		String periodicHeader = "#from date,to date,peak usage date,peak usage,unreported time in seconds on peak day,# asm";
		// Weeks run Sunday to Saturday, so 03-30 and 03-31 land in different weeks. Each week
		// reports its highest daily usage.
		assertEquals(Arrays.asList(periodicHeader,
				"2024-03-24,2024-03-30,2024-03-30,150,0,2",
				"2024-03-31,2024-04-06,2024-03-31,90,79200,2",
				"2024-09-29,2024-10-05,2024-10-01,1000,0,1"),
				report(appDir, "asm-weekly-usage.txt"));
		// The whole-year line picks the peak day, 10-01 with 1000. After a blank line come the
		// monthly peaks; March's peak is 150 on 03-30, which beats the 90 on 03-31.
		assertEquals(Arrays.asList(periodicHeader,
				"2024-01-01,2024-12-31,2024-10-01,1000,0,1",
				"",
				"#peak usage values for each month",
				periodicHeader,
				"2024-03-01,2024-03-31,2024-03-30,150,0,2",
				"2024-10-01,2024-10-31,2024-10-01,1000,0,1"),
				report(appDir, "asm-yearly-usage.txt"));
		// For Dgraphs the year's peak is 400 on 03-30, ahead of 100 and 20.
		assertEquals("2024-01-01,2024-12-31,2024-03-30,400,0,1", report(appDir, "dgraph-yearly-usage.txt").get(1));
	}
}
