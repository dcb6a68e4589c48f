// Stand-in for TIBCO Rendezvous (com.tibco.tibrv.TibrvRvdTransport): a transport of the Rendezvous daemon.
// Messages go to the listeners of every transport of this process on the same service.
package com.tibco.tibrv;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TibrvRvdTransport
{
	private static final Map<String, List<TibrvListener>> ListenersByService_ =
		new ConcurrentHashMap<String, List<TibrvListener>>();

	private final String service_;
	private volatile boolean isValid_ = true;

	/**
	 * network and daemon are ignored and no daemon is contacted; only the service, 7500 when
	 * empty, groups transports together.
	 */
	public TibrvRvdTransport(String service, String network, String daemon) throws TibrvException
	{
		if (!Tibrv.isValid())
			throw new TibrvException("Tibrv is not open");
		service_ = (null == service || 0 == service.length()) ? "7500" : service;
	}

	public void send(TibrvMsg msg) throws TibrvException
	{
		if (!isValid_)
			throw new TibrvException("Transport is destroyed");
		if (null == msg || null == msg.getSendSubject())
			throw new TibrvException("Message has no send subject");

		final List<TibrvListener> listeners = ListenersByService_.get(service_);
		if (null == listeners)
			return;

		for (TibrvListener listener : listeners)
		{
			if (listener.getTransport().isValid_ && subjectMatches(listener.getSubject(), msg.getSendSubject()))
				listener.deliver(new TibrvMsg(msg));
		}
	}

	public void destroy()
	{
		isValid_ = false;
	}

	void addListener(TibrvListener listener)
	{
		ListenersByService_.computeIfAbsent(service_, s -> new CopyOnWriteArrayList<TibrvListener>()).add(listener);
	}

	void removeListener(TibrvListener listener)
	{
		final List<TibrvListener> listeners = ListenersByService_.get(service_);
		if (null != listeners)
			listeners.remove(listener);
	}

	/**
	 * Subjects are elements separated by '.'; in a listener's subject '*' stands for one element and
	 * a last element '>' for one or more elements.
	 */
	static boolean subjectMatches(String pattern, String subject)
	{
		final String[] p = pattern.split("\\.", -1);
		final String[] s = subject.split("\\.", -1);

		for (int i = 0; i < p.length; i++)
		{
			if (">".equals(p[i]) && i == p.length - 1)
				return s.length > i;
			if (i >= s.length)
				return false;
			if (!"*".equals(p[i]) && !p[i].equals(s[i]))
				return false;
		}
		return p.length == s.length;
	}
}
