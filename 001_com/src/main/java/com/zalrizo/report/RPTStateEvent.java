package com.zalrizo.report;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Holds one or more events and query describing what data should these events represent.
 * This event differs from RPTGroupEvent with it's <code>isFirst</code> and <code>isLast</code>
 * properties, which tell whether the event is first/last in a sequence of events responding to
 * single query. If the sequence occupies only one event it may have both properties true.
 */
public class RPTStateEvent extends RPTGroupEvent
{
	//--------------------------------------------------- Private terms

	private static final long serialVersionUID = 896919992632228257L;

	private boolean first;
	private boolean last;
	private IRPTStateQuery stateQuery;
	private boolean flushing;
	/**
	 * NaN means no completeness has been reported.
	 */
	private double percentsComplete = Double.NaN;

	//------------------------------------------------ Public methods

	/**
	 * Constructs an empty summary event.
	 */
	public RPTStateEvent()
	{
		// no-op
	}

	/**
	 * Constructs a summary event using the args.
	 */
	public RPTStateEvent(Object source, RPTGroupEvent events, IRPTStateQuery query, boolean first, boolean last, boolean flushing)
	{
		this(source, events.events_, query, first, last, flushing, events.isEventDataVolatile());
	}

	/**
	 * Constructs a summary event using the args.
	 */
	public RPTStateEvent(Object source, RPTEvent[] events, IRPTStateQuery query, boolean first, boolean last, boolean volatileEvent)
	{
		// The six-argument form with booleans always flushes. Its last boolean is the volatile
		// flag, not flushing.
		this(source, events, query, first, last, true, volatileEvent);
	}
	
	/**
	 * Constructs a summary event using the args.
	 */
	public RPTStateEvent(Object source, RPTEvent[] events, IRPTStateQuery query, boolean first, boolean last, boolean flushing, boolean volatileEvent)
	{
		super(source, events, volatileEvent);
		stateQuery = query;
		this.first = first;
		this.last = last;
		// Flushing is kept only on the first event of a sequence. A flushing request with first
		// false is dropped.
		this.flushing = flushing && first;
	}

	/**
	 * Constructs a summary event with a single query.
	 */
	public RPTStateEvent(Object source, RPTEvent[] events, IRPTStateQuery query, boolean volatileEvent)
	{
		this(source, events, query, true, true, volatileEvent);
	}

	/**
	 * Constructs a summary event with a single query and no events.
	 */
	public RPTStateEvent(Object source, IRPTStateQuery query)
	{
		// The events array is null and the data is not volatile. first and last are both true
		// through the four-argument constructor.
		this(source, null, query, false);
	}

	public RPTStateEvent(Object source, RPTEvent[] events, IRPTStateQuery query, boolean first, boolean last, double percentsComplete,
			boolean volatileEvent)
	{
		this(source, events, query, first, last, true, volatileEvent);
		this.percentsComplete = percentsComplete;
	}

	public RPTStateEvent(Object source, RPTEvent[] events, IRPTStateQuery query, boolean first, boolean last, double percentsComplete,
			boolean flushing,boolean volatileEvent)
	{
		this(source, events, query, first, last, flushing,volatileEvent);
		this.percentsComplete = percentsComplete;
	}

	public void setPercentsComplete(double percentsComplete)
	{
		this.percentsComplete = percentsComplete;
	}

	/**
	 * Retrieves the value specified in the constructor.
	 */
	public IRPTStateQuery getStateQuery()
	{
		return stateQuery;
	}

	/**
	 * True, when the summary delivers the beginning of the events coming from the
	 * source in response to the query.
	 */
	public boolean isFirst()
	{
		return first;
	}

	/**
	 * True, when the summary delivers the end of the events coming from the
	 * source in response to the query. This flag is true also when the summary is
	 * both first and last.
	 */
	public boolean isLast()
	{
		return last;
	}

	/**
	 * True, when the summary needs to flush all existing records. Only set when the
	 * first flag is set as well.
	 */
	public boolean isFlushing()
	{
		return flushing;
	}

	/**
	 * Completeness percentage (Double.NaN when not set).
	 */
	public double getPercentsComplete()
	{
		return percentsComplete;
	}

	/**
	 * <p>Clones this summary event. The query is cloned as well and the first and last flags are copied.</p>
	 */
	public Object clone()
	{
		// first and last are copied only when a query exists. Otherwise they keep whatever
		// super.clone produced.
		RPTStateEvent clone = (RPTStateEvent) super.clone();
		if (stateQuery != null)
		{
			clone.stateQuery = (IRPTStateQuery) stateQuery.clone();
			clone.first = isFirst();
			clone.last = isLast();
		}
		return clone;
	}

	/**
	 * Writes the object to the output stream: the contained events, then the first, last and flushing
	 * flags, the completeness, the query and whether an event context is present.
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);
		// The field order here must match readExternal exactly.
		out.writeBoolean(first);
		out.writeBoolean(last);
		out.writeBoolean(flushing);
		out.writeDouble(percentsComplete);
		out.writeObject(stateQuery);
		// Only the presence of a context is written, not the context itself. readExternal restores
		// it as DUMMY_CONTEXT.
		out.writeBoolean(getEventContext() != null);
	}

	/**
	 * Reads the object from the input stream in the order used by writeExternal.
	 */
	public void readExternal(ObjectInput in, StringBuilder context) throws IOException, ClassNotFoundException
	{
		super.readExternal(in, context);
		first = in.readBoolean();
		last = in.readBoolean();
		flushing = in.readBoolean();
		percentsComplete = in.readDouble();
		stateQuery = (IRPTStateQuery) in.readObject();
		if (in.readBoolean())
		{
			setEventContext(DUMMY_CONTEXT);
		}
	}

	public boolean isEmpty()
	{
		// A first or last marker is never empty, even with no events, because it still bounds a
		// query's sequence.
		return !first && !last && super.isEmpty();
	}

	public String toString()
	{
		return "State event" +
				": isFirst = " + isFirst() +
				", isLast = " + isLast() +
				", eventCount = " + getEventCount() +
				", percentsComplete = " + getPercentsComplete() +
				", query = " + getStateQuery() +
				", source = " + getSource();
	}

	public String toString(int eventNo)
	{
		return "State event" +
			": isFirst = " + isFirst() +
			", isLast = " + isLast() +
			" ; " +
			super.toString(eventNo);
	}
}
