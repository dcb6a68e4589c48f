package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class to be used as a base class for automatic connections visitor. 
 */
public abstract class ELTAbstractConnectionVisitor implements IELTConnectionVisitor {
	
	/**
	 * Both values are taken once when the object is created and are never refreshed.
	 */
	private ELTEngineProxy proxy = ELTSystem.getEngineProxy();
	private UserTicket userTicket = UserTicket.getSystemTicket();
	
	protected ELTEngineProxy getProxy() {
		return proxy;
	}
	
	protected UserTicket getUserTicket() {
		return userTicket;
	}
	
    /**
     * Walking through connections from an array.
     * @param names_ a list of connection names
     */
    public final void walkThroughConnections(ELTConnectionName[] names_) {
		walkThroughConnections(names_, this);
    }

    /**
     * Walking through connections filtered by connection mask
     * @param mask_ mask for filtering connections
     */
    public final void walkThroughConnectionsByMask(String mask_) {
    	walkThroughConnectionsByMask(mask_, this);
    }

    /**
     * Walking through connections filtered by connection mask
     * @param mask_ mask for filtering connections
     */
    public static final void walkThroughConnectionsByMask(String mask_, IELTConnectionVisitor visitor_) {
	    // get connection info
    	ELTConnectionName[] names = getConnectionNamesByMask(mask_);
    	// This null case means a plain name was not found. Only this case is logged; an empty
    	// match list is passed on silently.
    	if (null == names) {
    		ELTSystem.getLogFacility().info().write(0, "There are no connections for mask:'" + mask_ + "'.");
    	}
    	walkThroughConnections(names, visitor_);
    }

    /**
     * Walking through connections from an array.
     * @param names_ a list of connection names
     * @param visitor_ connections visitor walking through names_
     */
    public static final void walkThroughConnections(ELTConnectionName[] names_, IELTConnectionVisitor visitor_) {
		// A null or empty array visits nothing.
		if (null == names_ || names_.length < 1) {
			return;
		}
			for (final ELTConnectionName name : names_) {
				try {
					// ELTStopVisitingException ends the walk early. Any other throwable is logged
					// and the walk goes on with the next name.
					visitor_.visitConnection(name);
				} catch (ELTStopVisitingException e) {
					return;
				} catch (Throwable e_) {
					ELTSystem.getLogFacility().warning().write(e_);
		}
	}
    }

    /**
     * @param mask_ a connection name or a name template
     * @return the matching names, maybe empty; null when a plain name is not among the connections.
     */
    public static final ELTConnectionName[] getConnectionNamesByMask(String mask_) {
		ELTEngineProxy proxy = ELTEngineProxy.getInstance();
		// This always uses the system ticket and the shared proxy instance, not a visitor's own
		// ticket.
		ELTConnectionName[] names = proxy.getConnectionNameList(UserTicket.getSystemTicket());
		if (null == names || names.length < 1) {
			return ELTConnectionName.EMPTY_CONNECTION_NAME_ARRAY;
		}
		// A mask that is not a template must match a name exactly. The new name object is
		// returned, not the one from the list.
		if (!UtilityFunctions.isTemplateString(mask_)) {
			ELTConnectionName tmpName = new ELTConnectionName(mask_);
			// TODO Develop better algorithm for searching. Maybe sort the names.
			return (UtilityFunctions.indexOfInArray(tmpName, names) >= 0) ? new ELTConnectionName[] { tmpName } : null;
		}
		List list = new ArrayList(names.length);
		for (final ELTConnectionName name : names) {
			// The match ignores case.
			if (UtilityFunctions.isStringLike(name.getName(), mask_, false)) {//like, no case-sensetive
				list.add(name);
			}
		}
		if (!list.isEmpty()) {
			return (ELTConnectionName[]) list.toArray(new ELTConnectionName[list.size()]);
		}
		return ELTConnectionName.EMPTY_CONNECTION_NAME_ARRAY;
	}

}
