/*
 * Implements the speedDetector console command, which attaches a TestSpeedDetector to the
 * application-message events of connections matched by a mask. Listeners live in a static map
 * keyed by connection name, so every instance shares one view of which connections are watched.
 * subscribe2 adds a listener only for names not yet in the map, and unsubscribe2 removes and
 * unsubscribes those present. The command switches this with on or off and then prints the sorted
 * list of watched connections; the constructor can subscribe every engine connection at startup.
 */
package com.zalrizo.eltrader.engine.cmd;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTInvalidConfigPropertiesException;
import com.zalrizo.eltrader.engine.esevent.ELTAppMessageEvent;
import com.zalrizo.eltrader.engine.test.TestSpeedDetector;
import com.zalrizo.eltrader.engine.util.ELTAbstractConnectionVisitor;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ELTCmdSpeedDetector extends ELTCmdSelfRegistrar {
    private static final String ON_MODE = "ON";
    private static final String OFF_MODE = "OFF";

    private static final String COMPONENT_NAME = "Speed detector";
    private static final String OFF_STATUS_MESSAGE = COMPONENT_NAME + " is turned OFF";
    private static final String LISTENING_STATUS_PREFIX = COMPONENT_NAME + " is listening to connections: ";

    private static final String COMMAND = "speedDetector";
    private static final String[] COMMAND_ALIASES = {"sd"};

    private static final String USAGE = "Usage: speedDetector [on|off] [<connectionMask> - by default is '*']";
    private static final String DESCRIPTION = "Displays state and controls '" + COMPONENT_NAME + "' mode. " + USAGE;

    private static final UserTicket SYSTEM_TICKET = UserTicket.getSystemTicket();

    /**
     * Maps each connection name to the listener subscribed for it; an entry exists only after a
     * successful subscribe.
     */
    private static Map listeners = new HashMap();

    /**
     * One parameter object is reused across calls; each subscribe or unsubscribe overwrites its
     * flags and connectionNames before use.
     */
    private final XMLData subscriptionParams = new XMLData();

    public ELTCmdSpeedDetector(boolean active) {

        if (active) subscribe2(ELTSystem.getEngineProxy().getConnectionNameList(SYSTEM_TICKET));

    }

    public String getCommand() {
        return COMMAND;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public String[] getCommandAliases() {
        return COMMAND_ALIASES;
    }

    public int commandEntered(Writer dest, String cmd, String[] args) {

        // Checks run in this order: too many arguments, then no arguments (status only), then the
        // mode word, then the mask.
        if (args.length > 2) {
            UtilityFunctions.writeln(dest, USAGE);

            return 0;
        }

        if (args.length == 0) {
            printStatus(dest);

            return 0;
        }

        // The mode is case-insensitive: 'on', 'On' and 'ON' all become ON.
        String mode = args[0].toUpperCase();
        String mask = (args.length == 2) ? args[1] : "*";

        if (!mode.equals(ON_MODE) && !mode.equals(OFF_MODE)) {
            UtilityFunctions.writeln(dest, "Wrong parameters for " + COMPONENT_NAME + ".\n" + USAGE);

            return -1;
        }

        ELTConnectionName[] maskedConnectionNames = ELTAbstractConnectionVisitor.getConnectionNamesByMask(mask);
        // Nothing changes when the mask matches no connection; -1 is also returned for a bad mode
        // word.
        if (maskedConnectionNames == null || maskedConnectionNames.length == 0) {
            UtilityFunctions.writeln(dest, "No connections match mask '" + mask + "'");

            return -1;
        }

        if (mode.equals(ON_MODE)) {
            subscribe2(maskedConnectionNames);
        } else if (mode.equals(OFF_MODE)) {
            unsubscribe2(maskedConnectionNames);
        }

        printStatus(dest);

        return 0;
    }

    private void subscribe2(ELTConnectionName[] connectionNames) {
        subscriptionParams.setAttributeValue("subscribeForConnInfo", false);
        subscriptionParams.setAttributeValue("subscribeForAdminMsgs", false);
        subscriptionParams.setAttributeValue("subscribeForAppMsgs", true);

        // Removing names already in the map keeps a connection from getting a second listener, so
        // 'on' for a connection that is already watched does nothing.
        ELTConnectionName[] existingNames = new ELTConnectionName[listeners.size()];
        listeners.keySet().toArray(existingNames);
        connectionNames = UtilityFunctions.excludeFromArray(connectionNames, existingNames);

        for (int i = 0, length = connectionNames.length; i < length; i++) {
            ELTConnectionName connectionName = connectionNames[i];

            IEventListener listener = new SpeedDetectorEventListener(connectionName);

            // Each subscription covers one connection, because the shared parameters name only the
            // current connection.
            subscriptionParams.setAttributeValue("connectionNames", connectionName.getName());

            try {
                ELTSystem.getEngineProxy().subscribe(SYSTEM_TICKET, listener, subscriptionParams);
                // The listener is recorded only after subscribe returns; on a configuration
                // exception the trace is printed and the loop continues.
                listeners.put(connectionName, listener);
            } catch (ELTInvalidConfigPropertiesException e) {
                e.printStackTrace();
            }
        }
    }

    private void unsubscribe2(ELTConnectionName[] connectionNames) {
        subscriptionParams.setAttributeValue("subscribeForConnInfo", true);
        subscriptionParams.setAttributeValue("subscribeForAdminMsgs", true);
        subscriptionParams.setAttributeValue("subscribeForAppMsgs", true);

        for (int i = 0, length = connectionNames.length; i < length; i++) {
            ELTConnectionName connectionName = connectionNames[i];

            // The entry is removed before unsubscribing, so the connection leaves the map even if
            // unsubscribe then throws; names with no listener are skipped.
            IEventListener listener = (IEventListener)listeners.remove(connectionName);

            if (listener == null) continue;

            subscriptionParams.setAttributeValue("connectionNames", connectionName.getName());

            try {
                ELTSystem.getEngineProxy().unsubscribe(SYSTEM_TICKET, listener, subscriptionParams);
            } catch (ELTInvalidConfigPropertiesException e) {
                e.printStackTrace();
            }
        }
    }

    private void printStatus(Writer dest) {
        if (listeners.isEmpty()) {
            UtilityFunctions.writeln(dest, OFF_STATUS_MESSAGE);
        } else {
            ELTConnectionName[] connectionNameArray = (ELTConnectionName[])listeners.keySet().toArray(
                    new ELTConnectionName[listeners.size()]);
            // Sorted so that the listing order does not depend on HashMap iteration.
            Arrays.sort(connectionNameArray);

            String connectionList = UtilityFunctions.arrayToString(
                    UtilityFunctions.toStringArray(connectionNameArray), ", ");

            UtilityFunctions.writeln(dest, LISTENING_STATUS_PREFIX + '[' + connectionList + ']');
        }
    }

    private static class SpeedDetectorEventListener implements IEventListener {
        private TestSpeedDetector detector;

        public SpeedDetectorEventListener(ELTConnectionName connectionName) {
            detector = new TestSpeedDetector(connectionName);
        }

        public void onEvent(Object event) {
            if (event instanceof ELTAppMessageEvent) {
                ELTAppMessage message = ((ELTAppMessageEvent)event).getMessage();
                // Other event types, and messages not from the counterparty, are dropped before
                // they reach the detector.
                if (!ELTUtilityFunctions.isMessageFromCounterParty(message)) return;

                detector.processMessage(message);
            }
        }
    }

}
