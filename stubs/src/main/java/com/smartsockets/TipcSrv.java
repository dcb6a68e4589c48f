// Stand-in for SmartSockets (com.smartsockets.TipcSrv): the connection of this process to the RTserver.
// The server is this process: a message sent to a subject reaches this connection when it subscribes to
// that subject in the current project (ss.project).
package com.smartsockets;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TipcSrv
{
	private static final TipcMsg DESTROYED = new TipcMsg(0);

	private final Set<String> subscribedSubjects_ = ConcurrentHashMap.newKeySet();
	private final List<TipcCb> processCbs_ = new CopyOnWriteArrayList<TipcCb>();
	private volatile LinkedBlockingQueue<TipcMsg> inbox_;
	private volatile String project_;

	TipcSrv()
	{
	}

	/**
	 * This stub connects nowhere: it only reads ss.project and makes a queue in this process. In
	 * SmartSockets, create opens a connection to an RTserver process.
	 */
	public synchronized void create() throws TipcException
	{
		if (null == inbox_)
		{
			project_ = Tut.getOption("ss.project").getValueStr();
			inbox_ = new LinkedBlockingQueue<TipcMsg>();
		}
	}

	public synchronized void destroy() throws TipcException
	{
		final LinkedBlockingQueue<TipcMsg> inbox = inbox_;
		inbox_ = null;
		subscribedSubjects_.clear();
		if (null != inbox)
			inbox.add(DESTROYED);
	}

	private LinkedBlockingQueue<TipcMsg> connection() throws TipcException
	{
		final LinkedBlockingQueue<TipcMsg> inbox = inbox_;
		if (null == inbox)
			throw new TipcException("Not connected to the server");
		return inbox;
	}

	public void send(TipcMsg msg) throws TipcException
	{
		final LinkedBlockingQueue<TipcMsg> inbox = connection();
		if (null == msg.getDest())
			throw new TipcException("Message has no destination");

		if (project_.equals(Tut.getOption("ss.project").getValueStr()))
		{
			for (String subject : subscribedSubjects_)
			{
				if (subjectMatches(subject, msg.getDest()))
				{
					inbox.add(new TipcMsg(msg));
					break;
				}
			}
		}
	}

	/**
	 * Here flush only checks that create ran, since send already queued the copy. In SmartSockets,
	 * send buffers outgoing messages and flush writes them to the RTserver.
	 */
	public void flush() throws TipcException
	{
		connection();
	}

	/**
	 * @param timeout Seconds to wait; below 0 waits until a message comes.
	 */
	public TipcMsg next(double timeout) throws TipcException
	{
		final LinkedBlockingQueue<TipcMsg> inbox = connection();
		TipcMsg msg;
		try
		{
			msg = (timeout < 0) ? inbox.take() : inbox.poll((long)(timeout * 1000), TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new TipcException("Interrupted");
		}
		if (DESTROYED == msg)
			throw new TipcException("Connection to the server destroyed");
		return msg;
	}

	/**
	 * Calls the process callbacks added for the message's destination.
	 */
	public void process(TipcMsg msg) throws TipcException
	{
		if (null == msg)
			return;
		for (TipcCb cb : processCbs_)
		{
			if (null == cb.getSubject() || subjectMatches(cb.getSubject(), msg.getDest()))
				((TipcProcessCb)cb.getCb()).process(msg, cb.getUserData());
		}
	}

	public TipcCb addProcessCb(TipcProcessCb cb, String subject, Object userData) throws TipcException
	{
		final TipcCb handle = new TipcCb(cb, toSubject(subject), userData);
		processCbs_.add(handle);
		return handle;
	}

	public boolean removeProcessCb(TipcCb cb) throws TipcException
	{
		return processCbs_.remove(cb);
	}

	public void setSubjectSubscribe(String subject, boolean subscribe) throws TipcException
	{
		connection();
		if (subscribe)
			subscribedSubjects_.add(toSubject(subject));
		else
			subscribedSubjects_.remove(toSubject(subject));
	}

	private static String toSubject(String subject)
	{
		return (null == subject || subject.startsWith("/")) ? subject : "/" + subject;
	}

	/**
	 * Subjects are elements separated by '/'; '*' stands for one element and "..." for any number.
	 */
	static boolean subjectMatches(String pattern, String subject)
	{
		return matches(toSubject(pattern).split("/", -1), 0, toSubject(subject).split("/", -1), 0);
	}

	private static boolean matches(String[] p, int pi, String[] s, int si)
	{
		if (pi == p.length)
			return si == s.length;
		if ("...".equals(p[pi]))
		{
			for (int k = si; k <= s.length; k++)
				if (matches(p, pi + 1, s, k))
					return true;
			return false;
		}
		if (si == s.length)
			return false;
		return ("*".equals(p[pi]) || p[pi].equals(s[si])) && matches(p, pi + 1, s, si + 1);
	}
}
