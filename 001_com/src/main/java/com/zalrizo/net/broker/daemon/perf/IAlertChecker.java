/*
 * Inspects one column name and value and appends any alert messages.
 */
package com.zalrizo.net.broker.daemon.perf;

import java.util.Collection;

public interface IAlertChecker {

	void checkAlert(String field, String value, Collection<String> alerts);
}
