package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.engine.esevent.ELTConnectionInfoEvent;
import com.zalrizo.eltrader.engine.esevent.ELTFilteredMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTMultipleMessageEvent;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.multibin.DefaultBinKey;
import com.zalrizo.util.multibin.IBinAssigner;
import com.zalrizo.util.multibin.IMultiBinManager;

/** Bin assignation scheme for engine events.
 *
 * Message events are binned by their topic; connection state events, multiple messages events and
 * any other events each go to their own fixed bin.
 */
public class ELTEngineEventChannelAssigner implements IBinAssigner {

    //-------------------------- Static Fields ----------------------------------------------------------------------//

    /** Weight of regular events on a channel. */
    public static final int MESSAGES_BIN_WEIGHT = 20;

    /** Base of the fixed engine bin keys. */
    public static final int ENGINE_KEY_BASE = -10;

    /** Multiple messages events bin key. */
    public static final Object MULTIPLE_MESSAGES_BIN_KEY = new DefaultBinKey(ENGINE_KEY_BASE - 1, "Engine Multiple Msgs Events");
    /** Weight of multiple messages events on a channel. */
    public static final int MULTIPLE_MESSAGES_BIN_WEIGHT = MESSAGES_BIN_WEIGHT;

    /** State events bin key. */
    public static final Object STATE_EVENTS_BIN_KEY = new DefaultBinKey(ENGINE_KEY_BASE - 2, "Engine State Events");
    /** Weight of state events on a channel. */
    public static final int STATE_EVENTS_BIN_WEIGHT = 10;

    /** Non-engine events bin key. */
    public static final Object NON_ENGINE_EVENTS_BIN_KEY = new DefaultBinKey(ENGINE_KEY_BASE - 3, "Non-Engine Events");
    /** Weight of any other type of events on a channel. */
    public static final int NON_ENGINE_EVENTS_BIN_WEIGHT = 1;

    //-------------------------- IBinAssigner Methods ---------------------------------------------------------------//

    public final int getInitialNumberOfBins() {
        // The initial bin count and the maximum bin count are independent, so message topics can
        // add bins without bound.
        return 11;
    }

    public final int getMaxNumberOfBins() {
        return Integer.MAX_VALUE;
    }

    /**
     * Keys other than the three fixed ones are message topics, and they get the message weight.
     */
    public final int getBinWeight(Object binKey) {
        if (STATE_EVENTS_BIN_KEY.equals(binKey)) return STATE_EVENTS_BIN_WEIGHT;
        if (NON_ENGINE_EVENTS_BIN_KEY.equals(binKey)) return NON_ENGINE_EVENTS_BIN_WEIGHT;
        if (MULTIPLE_MESSAGES_BIN_KEY.equals(binKey)) return MULTIPLE_MESSAGES_BIN_WEIGHT;
        return MESSAGES_BIN_WEIGHT;
    }

    /**
     * Each message topic gets its own bin, so messages for different connections are kept apart.
     */
    public final Object getBinKey(Object event) {
        if ((event instanceof ELTMessageEvent) || (event instanceof ELTFilteredMessageEvent)) return ((ESEventBase) event).getTopic();
        if (event instanceof ELTConnectionInfoEvent) return STATE_EVENTS_BIN_KEY;
        if (event instanceof ELTMultipleMessageEvent) return MULTIPLE_MESSAGES_BIN_KEY;
        return NON_ENGINE_EVENTS_BIN_KEY;
    }

    public final void setMultiBinManager(IMultiBinManager multiBinManager) {
        // Nothing
    }

    public void close() {
        // Nothing
    }
}
