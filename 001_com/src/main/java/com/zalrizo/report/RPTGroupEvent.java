/*
 * Bundles several report events into one event that forwards source, event context and
 * externalization-helper changes to every member. Emptiness and weight are derived from the
 * members and cached lazily in transient fields. The setters for source, context and helper all
 * push the new value down to each member. writeExternal sends only the non-empty members, each
 * preceded by its implementation id, and readExternal rebuilds the member array from that same
 * layout.
 */
package com.zalrizo.report;

import com.zalrizo.jms.eventsrvc.ESProvider;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class RPTGroupEvent extends RPTEvent 
{
    static final long serialVersionUID = 4412791699425004984L;

	/**
	 * Member events, possibly null; getEventCount reports 0 for null, and the caches below are
	 * derived from this array.
	 */
	protected RPTEvent [] events_;
    /**
     * Cached sum of member weights; -1 means not yet computed, and getWeight fills it on first
     * use.
     */
    private transient int weight = -1;

    /**
     * Per-member isEmpty results, built lazily by getEmptyFlags and dropped by clone and
     * setEventExternalizationHelper.
     */
    private transient boolean [] emptyFlags;
    /**
     * Cached number of false entries in emptyFlags; -1 means not yet computed.
     */
    private transient int nonEmptyCount = -1;

    public RPTGroupEvent()
    {
    }
    
    /**
     * Creates an event with given source.
     *
     * @param source event source object.
     */

    public RPTGroupEvent(Object source)
    {
        this(source, null, false);
    }

    public RPTGroupEvent(Object source, RPTEvent [] events, boolean eventDataVolatile)
    {
    	super(source, eventDataVolatile);
    	events_ = events;
    }
    
    /**
     * Returns the number of events. If returned 0, this event is empty.
     */

    public int getEventCount()
    {
        return events_ != null ? events_.length : 0;
    }

    /**
     * Returns an event in the i-th position, <code>0 <= i < getEventCount()</code>.
     */

    public RPTEvent getEventAt(int i)
    {
        return events_[i];
    }

    /**
     * Returns the copy of events array.
     */

    public RPTEvent [] getEvents()
    {
        // The result is a new array holding the same member objects, so callers can replace
        // entries without changing this group; with no members it is a zero-length array, never
        // null.
        int eventCount = getEventCount();
        RPTEvent [] result = new RPTEvent [eventCount];
        if (eventCount > 0)
        {
            System.arraycopy(events_, 0, result, 0, eventCount);
        }
        return result;
    }

    public Object clone()
    {
        RPTGroupEvent result = (RPTGroupEvent)super.clone();
        if (null != events_)
        {
            // An array clone is shallow, so the copy holds the same member objects in a new array;
            // weight is carried over while the emptiness caches are cleared and rebuilt on demand.
            result.events_ = events_.clone();
        }
        result.weight = weight;
        result.emptyFlags = null;
        result.nonEmptyCount = -1;
        return result;
    }

    public RPTEvent getShallowCopy()
    {
        RPTGroupEvent result = (RPTGroupEvent)super.getShallowCopy();
        if(null != events_)
        {
            result.events_ = new RPTEvent[events_.length];
            for(int i = 0; i < events_.length; i++)
            {
                // Unlike clone, each member is replaced with its own shallow copy.
                result.events_[i] = events_[i].getShallowCopy();
            }
        }
        return result;
    }

    public String toString(int detailLevel)
    {
        StringBuilder result = new StringBuilder();
        result.append(UtilityFunctions.getObjectClassName(this));
        RPTEvent [] events = events_;
        int eventCount = null != events ? events.length : 0;
        result.append("; event count:").append(eventCount);

        // Detail level 0, or no members, stops after the count, giving e.g. "...; event count:3";
        // otherwise each member is printed at the same detail level, one per line.
        if(detailLevel == 0 || eventCount <= 0)
        {
            return result.toString();
        }
        result.append("; events:\n");

        for(RPTEvent event : events)
        {
            result.append(event.toString(detailLevel)).
                    append("\n");
        }
        return result.toString();
    }

    public String toString()
    {
        return toString(2);
    }

    public boolean isEmpty()
    {
        // A group with no members, or whose members all report isEmpty, counts as empty.
        return countNonEmpty() == 0;
    }

    private int countNonEmpty()
    {
        if(nonEmptyCount == -1)
        {
            int count = 0;            
            boolean [] emptyFlags = getEmptyFlags();
            for(int i = 0; i < emptyFlags.length; i++)
            {
                if(!emptyFlags[i])
                {
                    count++;
                }
            }
            nonEmptyCount = count;
        }
        return nonEmptyCount;
    }

    private boolean [] getEmptyFlags()
    {
        if(emptyFlags == null)
        {
            emptyFlags = new boolean[getEventCount()];
            for(int i = 0; i < emptyFlags.length; i++)
            {
                emptyFlags[i] = events_[i].isEmpty();
            }
        }
        return emptyFlags;
    }

    public void setSource(Object source)
    {
        super.setSource(source);
        if(events_ != null)
        {
            for(int i = 0; i < events_.length; i++)
            {
                events_[i].setSource(source);
            }
        }
    }

    public void setEventContext(IRPTEventContext context)
    {
        super.setEventContext(context);
        if(events_ != null)
        {
            for(int i = 0; i < events_.length; i++)
            {
                events_[i].setEventContext(context);
            }
        }
    }

    public void setEventExternalizationHelper(RPTEventExternalizationHelper helper)
    {
    	super.setEventExternalizationHelper(helper);
    	if( events_ != null )
    	{
    		for( int i=0; i < events_.length; i++ )
    		{
    			events_[i].setEventExternalizationHelper( helper );
    		}
    	}
    	// Clearing the caches makes the next isEmpty or writeExternal recompute emptiness from the
    	// members.
    	emptyFlags = null;
    	nonEmptyCount = -1;
    }    
    
	public IRPTEventContext getEventContext()
    {
        IRPTEventContext result = super.getEventContext();
        // The group's own context wins; otherwise the first member with a non-null context
        // supplies it, and null is returned if none has one.
        if(result != null || null == events_)
        {
            return result;
        }
        for(int i = 0; i < events_.length; i++)
        {
            if(null != events_[i].getEventContext())
            {
                result = events_[i].getEventContext();
                break;
            }
        }
        return result;
    }

    public int getWeight()
    {
        // Example: members of weight 2, 3 and 5 give 10, which later calls reuse; a null member
        // array gives 0.
        if(weight < 0)
        {
            weight = 0;
            if(null != events_)
            {
                for(int i = 0; i < events_.length; i++)
                {
                    weight += events_[i].getWeight();
                }
            }
        }
        return weight;
    }

    public void writeExternal(ObjectOutput out) throws IOException 
    {
        super.writeExternal(out);
        // The count written first must match the records that follow, and only non-empty members
        // are written. Example: three members where the second is empty writes 2, then an id and
        // body for the first and third.
        out.writeInt(countNonEmpty());    	

        boolean [] emptyFlags = getEmptyFlags();
        for(int i = 0; i < emptyFlags.length; i++)
        {
            if(emptyFlags[i])
            {
                continue;
            }
            int implId = events_[i].getImplId();
            out.writeInt(implId);
            // A negative id sends the member through standard Java serialization; otherwise the
            // member writes its own externalized form after the id.
            if(implId < 0)
            {
            	out.writeObject(events_[i]);
            }
            else
            {
                events_[i].writeExternal(out);
            }
        }
    }

    public void readExternal( ObjectInput in, StringBuilder appId) throws IOException, ClassNotFoundException 
    {
        super.readExternal(in, appId);

        // A count of zero or less leaves events_ as it was.
        int eventCount = in.readInt();
        if(eventCount > 0)
        {        	
        	List<RPTEvent> events = new ArrayList<RPTEvent>();
        	for(int i = 0; i < eventCount; i++)
        	{
        		RPTEvent event = null;
        		try
        		{
        			int eventImplId = in.readInt();
        			// The id chooses the class to instantiate; when no instance comes back, the
        			// event is read as a serialized object instead.
        			event = (RPTEvent)ESProvider.instantiateObject(
        				eventImplId);
        			if( null != event )
        			{
        				event.readExternal(in, appId);
        			}
        			else
        			{
        				event = (RPTEvent)in.readObject();
        			}
        		}
        		catch(InvocationTargetException ite)
                {
                	// Each instantiation or cast failure is logged and rethrown as an IOException
                	// with the original as its cause.
                	GlobalSystem.getLogFacility().error().write(ite);
                	throw new IOException(ite);
                }
                catch(IllegalAccessException ilae)
                {
                	GlobalSystem.getLogFacility().error().write(ilae);
                	throw new IOException(ilae);
                }
                catch(InstantiationException ilae)
                {
                	GlobalSystem.getLogFacility().error().write(ilae);
                	throw new IOException(ilae);
                }
                catch(ClassCastException clce)
                {
                	GlobalSystem.getLogFacility().error().write(clce);
                	throw new IOException(clce);
                }
                events.add(event);
            }
            events_ = events.toArray(new RPTEvent[events.size()]);
        }
    }
}
