/*
 * SAX handler that takes three values from a usage XML response: the text of the start-time,
 * seconds-since-start and cumulative-usage elements inside a usage element. startDocument clears
 * all state, so one instance can be reused across parses. getUsage is called after a parse to
 * check the values and turn the start time into a date-time string.
 */
package com.midadex.usage.collection;

import com.midadex.usage.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UsageParser extends DefaultHandler {

    /**
     * Set between the start and end of a usage element; child text is captured only while it is
     * true.
     */
    private boolean shouldParseUsage;

    private String startTime, secondsSinceStart, cumulativeUsage;

    private StringBuilder elementValue;

    @Override
    public void startDocument() throws SAXException {
        shouldParseUsage = false;
        startTime = null;
        secondsSinceStart = null;
        cumulativeUsage = null;
        elementValue = null;
    }

    @Override
    public void startElement(
            String uri, String localName, String qName, Attributes atts) throws SAXException {

        if ("usage".equals(localName)) {
            shouldParseUsage = true;
        } else if (shouldParseUsage) {
            // Each child of usage gets a fresh buffer, so one element's text does not run into the
            // next.
            elementValue = new StringBuilder();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one element's text in several chunks, so it is appended rather than
        // assigned.
        if (elementValue != null) {
            elementValue.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (shouldParseUsage) {
            // Names are matched on local names, so namespace prefixes do not matter; other
            // children of usage are read but not stored.
            String text = (elementValue == null ? null : elementValue.toString());

            if ("start-time".equals(localName)) {
                startTime = text;
            } else if ("seconds-since-start".equals(localName)) {
                secondsSinceStart = text;
            } else if ("cumulative-usage".equals(localName)) {
                cumulativeUsage = text;
            } else if ("usage".equals(localName)) {
                shouldParseUsage = false;
            }
        }
    }

    public List<String> getUsage() {

        List<String> usage = new ArrayList<String>();

        // Each value must be present and non-empty, else IllegalStateException, which the
        // collector treats as a failed URL.
        if ((startTime == null) || ("".equals(startTime))) {
            throw new IllegalStateException("startTime cannot be null or empty.");
        }

        if ((secondsSinceStart == null) || ("".equals(secondsSinceStart))) {
            throw new IllegalStateException("secondsSinceStart cannot be null or empty.");
        }

        if ((cumulativeUsage == null) || ("".equals(cumulativeUsage))) {
            throw new IllegalStateException("cumulativeUsage cannot be null or empty.");
        }

        // start-time is taken as seconds: 86400 becomes 86400000 milliseconds before formatting;
        // text that is not a plain integer, including surrounding whitespace, makes parseLong
        // throw.
        long startTimeMillis = Long.parseLong(startTime) * 1000;

        usage.add(DateUtil.getUtcDateTimeString(startTimeMillis));
        usage.add(secondsSinceStart);
        usage.add(cumulativeUsage);

        return usage;
    }
}
