/*
 * Checks that a connection whose first state is started and link active, but also muted, is not
 * counted as up.
 */
package com.zalrizo.eltrader.engine.util;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.zalrizo.eltrader.engine.ELTConnectionState;
import com.zalrizo.eltrader.engine.ELTEngineDefs;

public class ELTConnectionUpDownTriggerTest {

    @Test
    public void startedButMutedFirstStateIsDown() {
        ELTConnectionUpDownTrigger trigger = new ELTConnectionUpDownTrigger("CLIENT1");
        // The state flags are combined by bitwise OR into one value.
        trigger.redefineFirstState(new ELTConnectionState(ELTEngineDefs.CONNECTION_STATE_STARTED
                | ELTEngineDefs.CONNECTION_STATE_LINK_ACTIVE | ELTEngineDefs.CONNECTION_STATE_MUTED));
        assertFalse(trigger.isUp());
    }
}
