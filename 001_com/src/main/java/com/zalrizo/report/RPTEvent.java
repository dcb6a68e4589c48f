/*
 * Base for report events: holds a source, an optional event context and externalization helper,
 * and two flags, volatile data and system event. Subclasses call up and then append their own
 * fields in writeExternal and readExternal; the base writes nothing and, on read, clears the
 * source. Copies come from clone, which resets volatility, or from getShallowCopy, which keeps it.
 * The implementation id is looked up lazily from EventService and cached.
 */
package com.zalrizo.report;

import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.jms.eventsrvc.message.IESExternalizable;
import com.zalrizo.util.IDebugStringProvider;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.WeightedEvent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

abstract public class RPTEvent extends WeightedEvent implements IESExternalizable, IDebugStringProvider, Cloneable
{
	public static RPTEvent[] EMPTY_ARRAY = {};
	private static final String dummySourceName = "Dummy source for externalizable";
    /**
     * Context whose createEventExternalizationHelper always returns null.
     */
    protected static final IRPTEventContext DUMMY_CONTEXT = new IRPTEventContext() {

		private static final long serialVersionUID = 1L;

		public RPTEventExternalizationHelper createEventExternalizationHelper(IRPTEventContext context)
        {
            return null;
        }
        
    };
	protected transient boolean volatileData_;
	private transient IRPTEventContext eventContext;
	private transient RPTEventExternalizationHelper eventExternalizationHelper;
	protected transient boolean systemEvent_; // NOTE: system event is not guaranteed
												// to be delivered while serialization
												// and deserialization. Listeners must
												// handle this possibility.
	private volatile int implId = -2; //initialized to not possible value

	/**
	 * A placeholder source lets no-argument construction succeed; readExternal later resets the
	 * source to null.
	 */
	public RPTEvent()
	{
		this(dummySourceName); // this is for externalizable
	}

	protected RPTEvent(Object source)
	{
		super(source);
		systemEvent_ = false;
	}
	
	public RPTEvent(Object source, boolean volatileData)
	{
		this(source, (IRPTEventContext)null, volatileData);
	}
	
	public RPTEvent(Object source, IRPTEventContext context, boolean volatileData)
	{
		this(source);
		initialize(context, volatileData);
	}

	public static boolean isSystemEvent(RPTEvent event)
    {
        return event.systemEvent_;
    }
	
	protected void initialize(IRPTEventContext context, boolean volatileData)
	{
		setEventContext(context);
		volatileData_ = volatileData;
	}

	public boolean isEventDataVolatile()
	{
		return volatileData_;
	}
	
	@Override
	public Object clone()
	{
		try
		{
			RPTEvent copy = (RPTEvent)super.clone();
			// The copy reports isEventDataVolatile() as false whatever the original's flag;
			// getShallowCopy keeps the flag as it is.
			copy.volatileData_ = false;
			return copy;
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Create a shallow copy of the event. The same as {@link #clone()} but without changing the 
	 * volatility flag.
	 */
	public RPTEvent getShallowCopy()
	{
		try
		{
			return (RPTEvent)super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public IRPTEventContext getEventContext()
	{
		return eventContext;
	}

	public RPTEventExternalizationHelper getEventExternalizationHelper() {
		return eventExternalizationHelper;
	}
	
	public boolean isEmpty()
	{
		return false;
	}
	
	public void setSource(Object source)
	{
		this.source = source;
	}

	public void setEventContext(IRPTEventContext eventContext)
	{
		this.eventContext = eventContext;
	}

	public void setEventExternalizationHelper(
			RPTEventExternalizationHelper eventExternalizationHelper) {
		this.eventExternalizationHelper = eventExternalizationHelper;
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		this.readExternal(in, new StringBuilder());
	}

	/**
	 * Base part of the read side: it reads nothing, mirroring the empty writeExternal, and nulls
	 * the source, so a deserialized event's source is null unless a subclass sets it.
	 */
	public void readExternal(ObjectInput in, StringBuilder tempBuilder) throws IOException, ClassNotFoundException
	{
		this.setSource(null);
	}
	
	/**
	 * Double-checked lazy init: the volatile field is tested without a lock, then again under this
	 * object's lock, so EventService.getObjectImplId runs at most once per instance unless it
	 * returns -2 itself.
	 */
	public int getImplId()
	{
		if (-2 == implId)
		{
			synchronized (this)
			{
				if (-2 == implId)
				{
					implId = EventService.getObjectImplId(this);
				}
			}
		}
		return implId;
	}

	@Override
	public int getWeight()
	{
		return 1;
	}

	public String toString(int mode)
	{
		return UtilityFunctions.getObjectClassName(this) + "[source=" + this.source + "]";
	}
}
