package com.zalrizo.eventsrvc.tibco;

import com.zalrizo.eventsrvc.ESDefs;

/**
 * Rendezvous System Defines.
 */
class ESRendezvousDefs extends ESDefs {
	public static final String CFG_RV_SERVICE = "service";
	public static final String CFG_RV_NETWORK = "network";
	public static final String CFG_RV_DAEMON = "daemon";

	/**
	 * Rendezvous topic delimiter, it is used to devide sections of subject.
	 */
	public static final String RV_TOPIC_DELIMITER = ".";

	/**
	 * Rendezvous topic wildcard, it is used to match any of subject section,
	 * that is a single '*' means all or any word at any level of a subject yet
	 * to be determined.
	 */
	public static final String RV_TOPIC_WILDCARD = "*";

	/**
	 * Reserve characters to start topic section.
	 * That is, user defined topic section cannot start from below character(s).
	 */
	public static final char [] RV_TOPIC_INVALID_START_TOPIC = 
		{ '_' };
}
