/*
 * Default listener that writes each reported error to the global log, first as an
 * id-and-description line and then as the throwable. It ignores progress, finish, alert and
 * generic events, so subclasses override only the callbacks they need.
 */
package com.zalrizo.util.action;

import com.zalrizo.util.GlobalSystem;

public class ActionEventAdapter implements IActionEventListener
{
	/**
	 * One shared instance is enough because the adapter holds no state.
	 */
	public static final IActionEventListener INSTANCE = new ActionEventAdapter();
	
	public void onErrorOccurred( long actionId, String actionDescription, Throwable throwable, Object userData)
	{
		GlobalSystem.getLogFacility().error().write( "Exception happened when processing an action with id = " + actionId + 
				" and description \"" + actionDescription + "\"");
		GlobalSystem.getLogFacility().error().write( throwable);
	}
	
	public void onProgressReport( long actionId, String actionDescription, String progressDescription, int currentStep,
			int stepCount, Object userData)
	{
		// do nothing
	}
	
	public void onFinished( long actionId, String actionDescription, Object result)
	{
		// do nothing
	}
	
	public void onAlert( long actionId, String actionDescription, String alertMessage, Object userData,
			boolean isErrorAlert)
	{
		// do nothing
	}
	
	public void onEvent( long actionId, String actionDescription, Object userData)
	{
		// do nothing
	}
}
