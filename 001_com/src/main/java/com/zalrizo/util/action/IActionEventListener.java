package com.zalrizo.util.action;

/**
 * This interface is used to notify listeners about some events associated with actions being performed.
 */
public interface IActionEventListener
{
	/**
	 * The actionId passed to each callback identifies the action the event relates to.
	 */
	void onErrorOccurred( long actionId, String actionDescription, Throwable throwable, Object userData);
	void onProgressReport( long actionId, String actionDescription, String progressDescription, int currentStep,
			int stepCount, Object userData);
	void onFinished( long actionId, String actionDescription, Object result);
	void onAlert( long actionId, String actionDescription, String alertMessage, Object userData, boolean isErrorAlert);
	void onEvent( long actionId, String actionDescription, Object userData);
}
