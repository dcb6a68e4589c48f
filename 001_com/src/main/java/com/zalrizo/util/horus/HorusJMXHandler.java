/*
 * Turns JMX notifications into Horus event maps and sends them through HorusClient. The
 * constructor registers three converters, for process up/down, data-feed disconnect/reconnect and
 * general system alerts. handleNotification asks them in registration order and uses the first
 * non-null map. A notification none of them recognises still becomes an event keyed on its type,
 * so every handled notification leads to a send, which requires HorusClient to be initialized.
 */
package com.zalrizo.util.horus;

import com.zalrizo.jmx.NotificationHandlerBase;
import com.zalrizo.util.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Notification;

/**
 * Handles notifications from management applications (AppAdmin, RDF) and system alert notifications.
 */
public class HorusJMXHandler extends NotificationHandlerBase
{
	protected static final String UNSPECIFIED = "<Unspecified>";

	/**
	 * Tried in insertion order, so converters added by subclasses come after the three built-in
	 * ones and only see notifications those decline.
	 */
	private List<IHorusJMXHandler> handlers = new ArrayList<IHorusJMXHandler>();

	public HorusJMXHandler()
	{
		// AppAdmin handler.
		addJMXHandler(new IHorusJMXHandler()
				{
					/**
					 * @see com.zalrizo.util.horus.HorusJMXHandler.IHorusJMXHandler#createEventFromNotification(javax.management.Notification)
					 */
					@Override
					public Map<String, String> createEventFromNotification(Notification notification)
					{
						Map<String, String> res = null;
						String notifType = notification.getType();
						// Any other type returns null so the next converter gets the notification.
						if ("ProcessIsDown".equals(notifType))
						{
							res = new HashMap<String, String>();
							res.put("Description", notification.getMessage());
							res.put("EventSource", "AppAdmin");
							// Only the down case sets EventType; the up case leaves the key out.
							res.put("EventType", String.valueOf(49.0));
							// User data is stored as text, or as UNSPECIFIED when it is null.
							res.put("ProcessName", notification.getUserData() != null ?
									notification.getUserData().toString() : UNSPECIFIED);
							res.put("Up/Down", String.valueOf((double) Value.NO));
						}
						else if ("ProcessIsUp".equals(notifType))
						{
							res = new HashMap<String, String>();
							res.put("Description", notification.getMessage());
							res.put("EventSource", "AppAdmin");
							res.put("ProcessName", notification.getUserData() != null ?
								notification.getUserData().toString() : UNSPECIFIED);
							res.put("Up/Down", String.valueOf((double) Value.YES));
						}
						return res;
					}
				});

		// RDF handler.
		addJMXHandler(new IHorusJMXHandler()
				{
					/**
					 * @see com.zalrizo.util.horus.HorusJMXHandler.IHorusJMXHandler#createEventFromNotification(javax.management.Notification)
					 */
					@Override
					public Map<String, String> createEventFromNotification(Notification notification)
					{
						Map<String, String> res = null;
						String notifType = notification.getType();
						if ("DataFeedDisconnected".equals(notifType))
						{
							res = new HashMap<String, String>();
							res.put("Description", notification.getMessage());
							res.put("EventSource", "RDF");
							res.put("EventType", String.valueOf(49.0));
							res.put("FacilityName",
									notification.getUserData() != null ? notification.getUserData().toString() : UNSPECIFIED);
							res.put("Up/Down", String.valueOf((double) Value.NO));
						}
						else if ("DataFeedReconnected".equals(notifType))
						{
							res = new HashMap<String, String>();
							res.put("Description", notification.getMessage());
							res.put("EventSource", "RDF");
							res.put("FacilityName",
									notification.getUserData() != null ? notification.getUserData().toString() : UNSPECIFIED);
							res.put("Up/Down", String.valueOf((double) Value.YES));
						}
						return res;
					}
				});

		// System alert handler.
		addJMXHandler(new IHorusJMXHandler()
				{
					/**
					 * @see com.zalrizo.util.horus.HorusJMXHandler.IHorusJMXHandler#createEventFromNotification(javax.management.Notification)
					 */
					@Override
					public Map<String, String> createEventFromNotification(Notification notification)
					{
						Map<String, String> res = null;
						// Unlike the other two converters, the user data is appended to
						// Description rather than stored under its own key.
						if ("GeneralSystemAlerts".equals(notification.getType()))
						{
							res = new HashMap<String, String>();
							res.put("EventSource", "SystemAlert");
							if (notification.getUserData() != null)
								res.put("Description", notification.getMessage() + "; UserData=" + notification.getUserData());
							else
								res.put("Description", notification.getMessage());
						}
						return res;
					}
				});
	}

	/**
	 * @see com.zalrizo.jmx.NotificationHandlerBase#handleNotification(javax.management.Notification, java.lang.Object)
	 */
	@Override
	public void handleNotification(Notification notification, Object handback)
	{
		Map<String, String> event = null;
		for (IHorusJMXHandler e : handlers)
		{
			// The first non-null result wins; later converters are not consulted.
			event = e.createEventFromNotification(notification);
			if (event != null)
				break;
		}

		if (event == null)
		{
			// The fallback uses the notification type itself as EventSource.
			event = new HashMap<String, String>();
			event.put("EventSource", notification.getType());
			if (notification.getUserData() != null)
				event.put("Description", notification.getMessage() + "; UserData=" + notification.getUserData());
			else
				event.put("Description", notification.getMessage());
		}
		// Throws IllegalStateException when HorusClient is not initialized; sendEvent then adds
		// "Host" to this map.
		HorusClient.getInstance().sendEvent(event);
	}

	protected void addJMXHandler(IHorusJMXHandler handler)
	{
		handlers.add(handler);
	}

	protected static interface IHorusJMXHandler
	{
		/**
		 * Creates event (actually its data) from notification data.
		 *
		 * @param notification  notification object
		 * @return data of event
		 */
		Map<String, String> createEventFromNotification(Notification notification);
	}
}
