/*
 * Collects validation messages in the order they arrive, each marked as an error or a warning.
 * hasErrors becomes true after the first error and stays true, and getMessages returns a read-only
 * view.
 */
package com.zalrizo.eltrader.message.superset;

import com.zalrizo.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ELTValidatorErrorHolder {

	public void add(String message, boolean error) {
		messages.add(new Pair<String, Boolean>(message, error));
		if (error) {
			errorFound = true;
		}
	}
	
	public void addError(String message) {
		add(message, true);
	}
	
	public List<Pair<String, Boolean>> getMessages() {
		return Collections.unmodifiableList(messages);
	}
	
	public boolean hasErrors() {
		return errorFound;
	}
	
	
	private final List<Pair<String, Boolean>> messages = new ArrayList<Pair<String, Boolean>>();
	private boolean errorFound = false;
}
