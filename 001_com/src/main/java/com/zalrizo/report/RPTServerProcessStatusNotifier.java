/*
 * Singleton that listens on the application-admin JMS topic and turns each
 * ComponentUnregisteredEvent message into an RPTServerProcessEvent with PROCESS_IS_DOWN, delivered
 * to the registered listeners. initialize must run once before getInstance: it creates the
 * instance and subscribes. uninitialize closes the subscriber and clears the instance so
 * initialize can run again. addListener and removeListener build a new array and swap the field
 * instead of changing the old array in place.
 */
package com.zalrizo.report;

import com.zalrizo.appadmin.esevent.AppAdminJMSUtil;
import com.zalrizo.appadmin.esevent.ComponentUnregisteredEvent;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

//------------------------------------------------------------------------
// Order of Initialization: this class depends on the following classes: 
//
//  AppAdminJMSUtil
//  GlobalSystem      
//  UtilityFunctions   
//------------------------------------------------------------------------
public class RPTServerProcessStatusNotifier implements MessageListener
{
	/**
	 * Starts empty rather than null, so fireEvent loops zero times before any listener is added.
	 */
	private IRPTEventListener[] listeners = new IRPTEventListener[0];
	
	private static RPTServerProcessStatusNotifier instance;
	private TopicSubscriber subscriber;
	
	private RPTServerProcessStatusNotifier()
	{}

	public static void initialize()
	{
		if (instance != null)
		{
			// A second call is rejected, so only one instance and one JMS subscriber exist at a
			// time.
			throw new IllegalStateException("Already initialized");
		}
		try
		{
			instance = new RPTServerProcessStatusNotifier();
			instance.subscribe();
		}
		catch (JMSException e)
		{
			// On a JMS failure the instance stays set, so isInitialized returns true even though
			// no subscription exists.
			GlobalSystem.getLogFacility().error().write(e);
		}
	}

	public static void uninitialize()
	{
		if (instance == null)
		{
			throw new IllegalStateException("Not initialized");
		}
		instance.closeSubscriber();
		instance = null;
	}
	
	public static boolean isInitialized()
	{
		return instance != null;
	}

	public static RPTServerProcessStatusNotifier getInstance()
	{
		if (instance == null)
		{
			throw new IllegalStateException("Not initialized");
		}
		return instance;
	}

	public void addListener(IRPTEventListener listener)
	{
		if (listener == null)
		{
			throw new IllegalArgumentException("Listener cannot be null");
		}
		IRPTEventListener[] theListeners_ = listeners;
		// A listener already in the array is ignored, so each listener is notified once per event.
		if (UtilityFunctions.indexOfInArray(listener, theListeners_) < 0)
		{
			int length = theListeners_.length;
			// Example: with 2 listeners, the new array has 3 slots, the old ones are copied to 0
			// and 1, and the new listener goes to index 2.
			IRPTEventListener[] tmp = new IRPTEventListener[length + 1];
			System.arraycopy(theListeners_, 0, tmp, 0, length);
			tmp[length] = listener;
			listeners = tmp;
		}		
	}

	public void removeListener(IRPTEventListener listener)
	{
		if (listener == null)
		{
			throw new IllegalArgumentException("Listener cannot be null");
		}
		IRPTEventListener[] theListeners_ = listeners;
		int index = UtilityFunctions.indexOfInArray(listener, theListeners_);
		// Removing a listener that is not present does nothing.
		if (index >= 0)
		{
			int length = theListeners_.length;
			IRPTEventListener[] tmp = new IRPTEventListener[length - 1];
			System.arraycopy(theListeners_, 0, tmp, 0, index);
			// Example: length 4, index 1. Element 0 is copied first, then elements 2 and 3 move to
			// slots 1 and 2 (4 - 1 - 1 = 2 elements).
			System.arraycopy(theListeners_, index + 1, tmp, index, length - index - 1);
			listeners = tmp;
		}
	}
	
	//------------------------------------------------------------------
	// initialize JMS subscription - called from initialize()
	//------------------------------------------------------------------
	private void subscribe() throws JMSException
	{
		String destinationName = AppAdminJMSUtil.getAppAdminDestination();
		// Without a default topic session no subscriber is created, so no messages arrive and
		// closeSubscriber skips the close.
		if (GlobalSystem.getDefaultTopicSession() != null)
		{
	    	Topic destination = GlobalSystem.getDefaultTopicSession().createTopic(destinationName);
            subscriber = GlobalSystem.getDefaultTopicSession().createSubscriber(destination);
    	    subscriber.setMessageListener(this);
		}
	}

	private void closeSubscriber()
	{
		try
		{
			if (subscriber != null)
			{
				subscriber.close();
			}
		}
		catch (JMSException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
		}
	}

    public void onMessage(Message message)
    {
        try
        {
            final Object eventObject;
            if (message instanceof ObjectMessage)
            {
                eventObject = ((ObjectMessage) message).getObject();
            }
            else
            {
                // Non-object messages are passed on as they are. processEventObject ignores
                // anything that is not a ComponentUnregisteredEvent.
                eventObject = message;
            }
            
            processEventObject(eventObject);
        }
        catch (JMSException e)
        {
            GlobalSystem.getLogFacility().error().write(e);
        }
    }
    
    protected void processEventObject(Object eventObject)
    {
        if (eventObject instanceof ComponentUnregisteredEvent)
        {
        	ComponentUnregisteredEvent unregisteredEvent = (ComponentUnregisteredEvent)eventObject;
        	// The component handle becomes the process name. This path only ever produces
        	// PROCESS_IS_DOWN.
        	RPTServerProcessEvent rptEvent = new RPTServerProcessEvent
        		(this, unregisteredEvent.getHandle(), RPTServerProcessEvent.PROCESS_IS_DOWN);
            fireEvent(rptEvent);
        }
    }

	private void fireEvent(RPTEvent rptEvent)
	{
        for(int i = 0; i < listeners.length; i++)
        {
            // A runtime exception from a listener stops delivery to later listeners and leaves
            // onMessage, which catches only JMSException.
            listeners[i].processEvent(rptEvent);
        }
	}
}
