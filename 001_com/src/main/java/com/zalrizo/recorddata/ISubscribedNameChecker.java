package com.zalrizo.recorddata;

/**
 * Reports whether the given name is subscribed.
 */
public interface ISubscribedNameChecker {

	boolean isNameSubscribed(String pName);
}
