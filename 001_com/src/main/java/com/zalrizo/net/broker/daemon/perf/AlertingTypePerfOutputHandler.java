/*
 * Checks typeperf CSV output against alert rules. Fully quoted lines starting with "(PDH- replace
 * the stored header. Other quoted lines are split alongside that header, and each column
 * name/value pair goes to the checker. The sender gets the line only when some alert arose.
 */
package com.zalrizo.net.broker.daemon.perf;

import com.zalrizo.util.string.SplitUniteHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlertingTypePerfOutputHandler implements ITypePerfOutputHandler {

	private static final SplitUniteHelper splitter = new SplitUniteHelper(new CsvSplitUnite(',','"'));

	private final IAlertChecker checker;
	private final IAlertSender sender;

	/**
	 * Stays empty until the first header line arrives, so earlier data lines are compared against
	 * an empty header.
	 */
	private String header = "";

	public AlertingTypePerfOutputHandler(IAlertChecker checker, IAlertSender sender) {
		this.checker = checker;
		this.sender = sender;
	}

	@Override
	public void handleLine(String line) {
		// Lines that do not both start and end with a quote are ignored.
		if(isQuoted(line)) {
			if(isPdhHeader(line)) {
				setHeader(line);
			} else {
				checkAgainstHeader(line);
			}
		}
	}

	private void setHeader(String header) {
		this.header = header;
	}

	private void checkAgainstHeader(String line) {
		List<String> headerLine = splitter.split(header);
		List<String> dataLine = splitter.split(line);
		int size = headerLine.size();
		int size2 = dataLine.size();
		if(size == size2) {
			List<String> alerts = new ArrayList<String>();
			for(int i = 0; i < size; ++i) {
				String field = headerLine.get(i);
				String value = dataLine.get(i);
				checker.checkAlert(field, value, alerts);
			}
			if(!alerts.isEmpty()) {
				sender.sendAlert(header, line, alerts);
			}
		} else {
			// A column count that differs from the header's is itself reported as an alert, for
			// example "size mismatch: 3 4".
			sender.sendAlert(header, line, Collections.singleton("size mismatch: " + size + " " + size2));
		}
	}

	private boolean isPdhHeader(String line) {
		return line.startsWith("\"(PDH-");
	}

	private boolean isQuoted(String line) {
		return line.startsWith("\"") && line.endsWith("\"");
	}
}
