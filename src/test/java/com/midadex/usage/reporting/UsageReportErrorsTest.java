/*
 * Covers the reporting side's failure paths: argument checking in UsageReportArgs, refusing to
 * replace an existing report when overwrite is off, and LogEntry rejecting a line with too few
 * fields.
 */
package com.midadex.usage.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.usage.LogEntry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class UsageReportErrorsTest {

	@Test
	public void argumentsNeedAppDirPairsAndAnExistingLogDir(@TempDir Path appDir) {
		// Fails here because --app-dir is absent; the next call fails because --overwrite has no
		// value.
		assertThrows(IllegalArgumentException.class, () -> new UsageReportArgs(new String[] { "--overwrite", "y" }));
		assertThrows(IllegalArgumentException.class, () -> new UsageReportArgs(new String[] { "--app-dir", appDir.toString(), "--overwrite" }));
		// A fresh temp dir has no usage log directory under it, so even well-formed arguments are
		// rejected.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> new UsageReportArgs(new String[] { "--app-dir", appDir.toString() }));
		assertTrue(e.getMessage().startsWith("usage-log-dir must exist"), e.getMessage());
	}

	@Test
	public void noOverwriteKeepsAnExistingReport(@TempDir Path appDir) throws Exception {
		UsageReporterTest.writeLogs(appDir);
		// Pre-creates one of the reports that main would write, with known content.
		Path report = Files.createDirectories(appDir.resolve("reports/usage")).resolve("asm-daily-usage.txt");
		Files.write(report, Collections.singletonList("old"), StandardCharsets.UTF_8);

		RuntimeException e = assertThrows(RuntimeException.class,
				() -> UsageReporter.main(new String[] { "--app-dir", appDir.toString(), "--overwrite", "n" }));

		// The run fails on the existing file, and the old content must survive untouched.
		assertTrue(e.getMessage().endsWith("asm-daily-usage.txt already exists!"), e.getMessage());
		assertEquals(Collections.singletonList("old"), Files.readAllLines(report, StandardCharsets.UTF_8));
	}

	@Test
	public void logLineNeedsSevenFields() {
		// Only six fields: the cumulative usage is missing.
		assertThrows(IllegalArgumentException.class,
				() -> new LogEntry("2024-03-30T10:00:00Z,asm,shop,http://asm1/admin?op=usage,2024-03-30T00:00:00Z,36000"));
	}
}
