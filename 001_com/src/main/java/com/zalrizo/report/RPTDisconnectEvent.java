package com.zalrizo.report;

/**
 * RPTDisconnectEvent is an event without own contents, signalling a
 * disconnection.
 */
public class RPTDisconnectEvent extends RPTEvent {

    /**
     * Fixed serialization id; keep it so serialized forms stay compatible.
     */
    private static final long serialVersionUID = 7405787604977540966L;

    /**
     * Creates new empty RPTDisconnectEvent.
     */
    public RPTDisconnectEvent() {
    }

    /**
     * Creates new RPTDisconnectEvent.
     *
     * @param source source of the event.
     */
    public RPTDisconnectEvent(Object source) {
        super(source);
    }

    /**
     * Returns textual representation of self.
     *
     * @return textual representation of self.
     */
    public String toString() {
        // Delegates to the level-based form with level 2, as the listener dump does for queries.
        return toString(2);
    }

}
