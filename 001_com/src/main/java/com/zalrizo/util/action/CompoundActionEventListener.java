/*
 * Fans each action event out to all registered listeners in registration order. The listener array
 * is copy-on-write: add and remove are synchronized and replace the whole array, while each event
 * method reads the field once and loops over that snapshot without locking. A change made during
 * dispatch therefore affects only later events. An exception thrown by one listener stops delivery
 * to the listeners after it.
 */
package com.zalrizo.util.action;

import com.zalrizo.util.UtilityFunctions;

/**
 * Implementation of IActionEventListener interface which, in turn, invokes several other IActionEventListener objects.
 */
public class CompoundActionEventListener implements IActionEventListener
{
	/**
	 * Shared starting value; no code writes into an array once it has been assigned to listeners.
	 */
	private static IActionEventListener[] EMPTY_LISTENERS = new IActionEventListener[0];
	
	private IActionEventListener[] listeners = EMPTY_LISTENERS;
	
	public void onErrorOccurred( long actionId, String actionDescription, Throwable throwable, Object userData)
	{
		// The field is read once so that the loop sees one consistent array even if the list is
		// replaced meanwhile.
		IActionEventListener[] listenerList = listeners;
		for( int i = 0; i < listenerList.length; i++)
		{
			listenerList[i].onErrorOccurred( actionId, actionDescription, throwable, userData);
		}
	}
	
	public void onProgressReport( long actionId, String actionDescription, String progressDescription, int currentStep,
			int stepCount, Object userData)
	{
		IActionEventListener[] listenerList = listeners;
		for( int i = 0; i < listenerList.length; i++)
		{
			listenerList[i].onProgressReport(actionId, actionDescription, progressDescription, currentStep, stepCount, userData);
		}
	}
	
	public void onFinished( long actionId, String actionDescription, Object result)
	{
		IActionEventListener[] listenerList = listeners;
		for( int i = 0; i < listenerList.length; i++)
		{
			listenerList[i].onFinished(actionId, actionDescription, result);
		}
	}
	
	public void onAlert( long actionId, String actionDescription, String alertMessage, Object userData,
			boolean isErrorAlert)
	{
		IActionEventListener[] listenerList = listeners;
		for( int i = 0; i < listenerList.length; i++)
		{
			listenerList[i].onAlert(actionId, actionDescription, alertMessage, userData, isErrorAlert);
		}
	}
	
	public void onEvent( long actionId, String actionDescription, Object userData)
	{
		IActionEventListener[] listenerList = listeners;
		for( int i = 0; i < listenerList.length; i++)
		{
			listenerList[i].onEvent(actionId, actionDescription, userData);
		}
	}
	
	/**
	 * Adds new listener to this action event listener.
	 * @param listener action event listener to add.
	 */
	public synchronized void addListener( IActionEventListener listener)
	{
		if( listener == null)
		{
			throw new IllegalArgumentException( "Listener cannot be null");
		}
		
		IActionEventListener[] listenerList = listeners;
		// A listener already found by indexOfInArray is not added again, so each appears at most
		// once and is notified once per event.
		if( UtilityFunctions.indexOfInArray( listener, listenerList) < 0)
		{
			int count = listenerList.length;
			IActionEventListener[] newListenerList = new IActionEventListener[count + 1];
			System.arraycopy( listenerList, 0, newListenerList, 0, count);
			newListenerList[count] = listener;
			listeners = newListenerList;
		}
	}
	
	/**
	 * Removes listener from this action event listener.
	 * @param listener action event listener to remove.
	 */
	public synchronized void removeListener( IActionEventListener listener)
	{
		if( listener == null)
		{
			throw new IllegalArgumentException( "Listener cannot be null");
		}
		
		IActionEventListener[] listenerList = listeners;
		int idx = UtilityFunctions.indexOfInArray( listener, listenerList);
		if( idx >= 0)
		{
			int count = listenerList.length;
			// Example: removing B from [A, B, C] (idx 1) copies A, then copies count - idx - 1 = 1
			// element from index 2, giving [A, C].
			IActionEventListener[] newListenerList = new IActionEventListener[count - 1];
			System.arraycopy( listenerList, 0, newListenerList, 0, idx);
			System.arraycopy( listenerList, idx + 1, newListenerList, idx, count - idx - 1);
			listeners = newListenerList;
		}
	}
	
	/**
	 * Read without locking, so the count may already be outdated once it is returned.
	 */
	public int getListenerCount()
	{
		return listeners.length;
	}
}
