/*
 * Appends comma-separated rows to a UTF-8 text file, creating the file and its parent directories
 * when it is first needed. A header row is written only when the file did not already exist. Each
 * log call opens the file in append mode, writes its rows and closes it, so no handle is held
 * between calls.
 */
package com.midadex.usage.logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class UsageLogger {

	private File file;
	
	public UsageLogger(String filename, List<String> headers) throws IOException {
		file = new File(filename);
		
		if(!file.exists()) {
			if(file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			file.createNewFile();
			// Reopening an existing file never repeats the header, because this branch runs only
			// for a new file.
			if(headers != null) {
				log(Collections.singletonList(headers));
			}
		}
	}
	
	public void log(List<List<String>> lines) throws IOException {
		FileOutputStream fos = null;
		BufferedWriter fileWriter = null;
		try {
			fos = new FileOutputStream(file, true);
			fileWriter = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
			for(List<String> line: lines) {
				// Empty rows are skipped, but a row holding one empty string still passes and
				// writes a blank line.
				if(!line.isEmpty()) {
					logLine(line, fileWriter);
				}
			}
			// Closing here flushes the buffer, so a write failure surfaces as an IOException; the
			// quiet closes below only matter when an earlier step threw.
			fileWriter.close();
		} finally {
			IOUtils.closeQuietly(fileWriter);
			IOUtils.closeQuietly(fos);
		}
	}

	private void logLine(List<String> line, BufferedWriter fileWriter) throws IOException {
		Iterator<String> itr = line.iterator();
		while(itr.hasNext()) {
			String value = itr.next();
			if(value != null) {
				// new line --> space, comma --> semicolon
				fileWriter.write(value.replace("\n", " ").replace(",", ";"));
			}
			// The separator goes only between values, and a null value leaves an empty field, so
			// [a, null, b] writes "a,,b".
			if(itr.hasNext()) {
				fileWriter.write(",");
			}
		}
		fileWriter.newLine();
	}
}
