/*
 * Parses one comma-separated usage log line into seven immutable fields, in the column order the
 * collector writes: logging timestamp, entry type, app name, polled URL, component start time,
 * seconds since start and cumulative usage.
 */
package com.midadex.usage;

import com.midadex.usage.util.DateUtil;

import java.text.ParseException;
import java.util.Date;

public class LogEntry {
    private final Date loggedTime;

    private final Date loggedDateOnly;

    private final String componentType;

    private final String appName;

    private final String polledUrl;

    private final Date componentStartTime;

    private final long secondsSinceStart;

    private final long loggedUsage;

    public LogEntry(String logLine) throws ParseException {
        if ((logLine != null) && (!logLine.isEmpty())) {
            // String.split drops trailing empty fields, so a line ending in an empty value yields
            // fewer than seven parts and is rejected below, as is a line whose URL contains a
            // comma.
            String[] values = logLine.split(",");

            if (values != null && values.length == 7) {
                loggedTime = DateUtil.parseDateTime(values[0]);
                // The first field is parsed a second time through DateUtil, this time keeping only
                // the date part.
                loggedDateOnly = DateUtil.parseDateOnly(values[0]);
                componentType = values[1];
                appName = values[2];
                polledUrl = values[3];
                componentStartTime = DateUtil.parseDateTime(values[4]);
                // Non-numeric count fields make Long.parseLong throw NumberFormatException, which
                // escapes the constructor undeclared.
                secondsSinceStart = Long.parseLong(values[5]);
                loggedUsage = Long.parseLong(values[6]);

            } else {
                throw new IllegalArgumentException(
                        "Log line contains too few or too many values, offending line was: "
                                + logLine);
            }
        } else {
            throw new IllegalArgumentException("logLine cannot be null or empty.");
        }
    }

    public Date getLoggedTime() {
        return loggedTime;
    }

    public String getComponentType() {
        return componentType;
    }

    public String getAppName() {
        return appName;
    }

    public String getPolledUrl() {
        return polledUrl;
    }

    public Date getComponentStartTime() {
        return componentStartTime;
    }

    public Long getLoggedUsage() {
        return loggedUsage;
    }

    public Date getLoggedDateOnly() {
        return loggedDateOnly;
    }

    public long getSecondsSinceStart() {
        return secondsSinceStart;
    }

}
