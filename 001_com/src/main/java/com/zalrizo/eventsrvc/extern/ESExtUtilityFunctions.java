/*
 * Keeps a static two-way map between event type names and event classes, so events can cross to
 * and from external buses. Registration allows only one class per name; getEventType looks up the
 * name for a class. createEvent builds an event through its ESTopic constructor using reflection.
 * If the event is IESExtExportableEvent, it then passes in the external content. The map is shared
 * static state with no locking.
 */
package com.zalrizo.eventsrvc.extern;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.DualHashMap;

import java.lang.reflect.InvocationTargetException;

public class ESExtUtilityFunctions
{
	// Functions for Export of events to the external buses
	public static void registerEventType(String eventType, Class eventClass)
		throws ESExtEventTypeAlreadyRegisterException
	{
		// A duplicate name throws and leaves the existing mapping in place.
		if (eventTypes.containsKey(eventType))
		{
			throw new ESExtEventTypeAlreadyRegisterException(eventType);
		}
		else
		{
			eventTypes.put(eventType, eventClass);
		}
	}
	
	public static void unregisterEventType(String eventType, Class eventClass)
		throws ESExtEventTypeNotRegisterException
	{
		if (! eventTypes.containsKey(eventType))
		{
			throw new ESExtEventTypeNotRegisterException(eventType);
		}
		else
		{
			// Removal is by name only; the eventClass argument is not checked against the stored
			// class.
			eventTypes.removeByKey(eventType);
		}
	}
	
	public static boolean isEventTypeRegistered(String eventType)
	{
		return eventTypes.containsKey(eventType);
	}

	public static String getEventType(Class eventClass)
		throws ESExtEventTypeNotRegisterException
	{
		if (! eventTypes.containsValue(eventClass))
		{
			throw new ESExtEventTypeNotRegisterException(eventClass);
		}
		else
		{
			// Reverse lookup from class to registered name.
			return (String) eventTypes.getKey(eventClass);
		}
	}
	
	public static ESEventBase createEvent(String eventType, String topicName, String eventContent)
		throws ESExtEventTypeNotRegisterException
	{
		if (eventTypes.containsKey(eventType) == false)
		{
			throw new ESExtEventTypeNotRegisterException(eventType);
		}

			// Create the event instance from the class registered for the event type
		ESEventBase result = null;
		Class eventClass = (Class) eventTypes.getValue(eventType);
		
		if (eventClass != null)
		{
			try
			{
				// The class needs a public constructor taking exactly one ESTopic, since
				// getConstructor finds only public constructors. Any reflection failure below is
				// logged and null is returned, so callers must handle null.
				result = (ESEventBase) eventClass.getConstructor(topicParamTypes).newInstance(EventService.getTopic(topicName));
				// Events that are not exportable are created without using eventContent.
				if (result instanceof IESExtExportableEvent)
				{
					((IESExtExportableEvent) result).setDataFromExternal(eventContent);
				}
			}
			catch (InstantiationException ie)
			{
				EventService.getLogFacility().error().write(new Object[] {eventClass, ie});
			}
			catch (NoSuchMethodException nsme)
			{
				EventService.getLogFacility().error().write(new Object[] {eventClass, nsme});
			}
			catch (InvocationTargetException ite)
			{
				EventService.getLogFacility().error().write(new Object[] {eventClass, ite});
			}
			catch (IllegalAccessException iae)
			{
				EventService.getLogFacility().error().write(new Object[] {eventClass, iae});
			}
		}
		
		return result;
	}
	
	
	private static DualHashMap eventTypes = new DualHashMap();
	private static final Class[] topicParamTypes = new Class[] {ESTopic.class};

}
