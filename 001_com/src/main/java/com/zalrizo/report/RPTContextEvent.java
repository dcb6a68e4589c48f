package com.zalrizo.report;

/**
 * An Event which carries information about the event context e.g. expected state queries
 * of the next element in conveyor. There is no special information about the context in
 * this event – an event context should be extracted through {@link #getEventContext}
 * method.
 * <p>
 * Instances of this class are immutable. 
 *
 */
public final class RPTContextEvent extends RPTEvent {

    static final long serialVersionUID = -1435968923278285439L;

	/**
     * Constrcuts a context event without event source and context.
     */
    public RPTContextEvent () {
        // Leaves both source and context unset.
        super ();
    }

    /**
     * Constructs a context event with specified source and context.
     * 
     * The context provided in this constructor will be returned by the 
     * {@link #getEventContext()} method.
     * 
     * @param source event source
     * @param context event context
     */
    public RPTContextEvent (Object source, IRPTEventContext context) {
        // The third argument is passed as false; see the superclass for its meaning.
        super (source, context, false);
    }
}
