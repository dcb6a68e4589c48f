// Stand-in for TIBCO Rendezvous (com.tibco.tibrv.TibrvListener): listens on a subject of a transport and
// queues each message it gets for its callback.
package com.tibco.tibrv;

public class TibrvListener
{
	private final TibrvQueue queue_;
	private final TibrvMsgCallback callback_;
	private final TibrvRvdTransport transport_;
	private final String subject_;
	private final Object closure_;
	private volatile boolean isValid_ = true;

	public TibrvListener(TibrvQueue queue, TibrvMsgCallback callback, TibrvRvdTransport transport, String subject,
		Object closure) throws TibrvException
	{
		if (null == queue || null == callback || null == transport)
			throw new TibrvException("Listener needs a queue, a callback and a transport");
		if (null == subject || 0 == subject.length())
			throw new TibrvException("Invalid subject: " + subject);

		queue_ = queue;
		callback_ = callback;
		transport_ = transport;
		subject_ = subject;
		closure_ = closure;

		// Registering only links objects within this process, unlike Rendezvous, whose listeners
		// get messages through the rvd daemon.
		transport_.addListener(this);
	}

	public String getSubject()
	{
		return subject_;
	}

	public Object getClosure()
	{
		return closure_;
	}

	TibrvRvdTransport getTransport()
	{
		return transport_;
	}

	void deliver(final TibrvMsg msg)
	{
		queue_.post(new Runnable() {
			public void run()
			{
				if (isValid_)
					callback_.onMsg(TibrvListener.this, msg);
			}
		});
	}

	public void destroy()
	{
		isValid_ = false;
		transport_.removeListener(this);
	}
}
