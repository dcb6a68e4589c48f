/*
 * Measures throughput and trip times of speed-test messages on one connection, while static fields
 * add up totals across every detector. processMessage runs under a lock on the class, so instances
 * update the shared counters one at a time. Field 11 holds a mode letter followed by the send time
 * in epoch milliseconds, and a run opens and closes on messages whose letter is "M". While idle,
 * each accepted message sets the direction: a new order single makes it one way, an execution
 * report two way. When the last active run closes, a global summary is printed.
 */
package com.zalrizo.eltrader.engine.test;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.value.datetime.SubSecondPrecision;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TestSpeedDetector {

    /**
     * Mode letters at the start of field 11. Only MODE_START_STOP_MARK is checked; any other
     * letter just marks an ordinary message.
     */
    public final static String MODE_TEST_ORDER = "T";
    public final static String MODE_START_STOP_MARK = "M";

    private static final Type oneWayType = new Type("ONE WAY");
    private static final Type twoWayType = new Type("TWO WAY");

    /**
     * Label for a run's direction, used in the log; the two shared instances are compared by
     * identity.
     */
    public final static class Type {

        private final String name;

        public Type( String name ) {
            this.name = name;
        }

        @Override
        public String toString() {
            return this.name;
        }

    }

    private final String msgTypeNewOrderSingle = ELT.MSGTYPE_NEW_ORDER_SINGLE;
    private final String msgTypeExecutionReport = ELT.MSGTYPE_EXECUTION_REPORT;


    private Type type;
    private boolean twoWayMode;

    /**
     * Runs in progress across all instances. Global counting happens only while this is above
     * zero, and the global start and end times are taken as it leaves and returns to zero.
     */
    private static long activeDetectors = 0;

    private boolean inProgress = false;

    private ELTConnectionName connectionName;

    private long firstMessageTime = 0;
    private long lastMessageTime = 0;

    private long messageCount = 0;

    private static long globalMessageCount = 0;
    private static long globalStartTime = 0;
    private static long globalEndTime = 0;

    private long minTripTime = Long.MAX_VALUE;
    private long maxTripTime = 0;
    private long totalTripTime = 0;

    private static long globalMinTripTime = Long.MAX_VALUE;
    private static long globalMaxTripTime = 0;
    private static long globalTotalTripTime = 0;

    private SimpleDateFormat dateFormat;

    public TestSpeedDetector( ELTConnectionName connectionName ) {

        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.connectionName = connectionName;

    }

    public void processMessage( ELTMessage message ) {

        synchronized (TestSpeedDetector.class) {
            final String msgType = message.msgType();

            // While idle, both types pass. During a run, only the type matching its direction
            // passes, so a two-way run ignores order singles.
            if (!this.isAcceptedType(msgType)) {
                ELTSystem.getLogFacility().debug().write(">>>>>>>>>>>>>>>>>>Speed detector for " + this.connectionName + ": ignoring message '" + msgType + "'");

                return;
            }

            // Direction is re-chosen only while idle, so a run keeps the mode of the message that
            // opened it.
            if (!this.inProgress) {
                this.type = msgType.equals(this.msgTypeNewOrderSingle) ? oneWayType : twoWayType;
                this.twoWayMode = this.type == twoWayType;
                ELTSystem.getLogFacility().debug().write(">>>>>>>>>>>>>>>>>>Speed detector for " + this.connectionName + ": type changed to " + this.type);
            }

            // the ClOrdID carries the mode letter followed by the send time in millis
            final String cmd = message.getFieldValue(11).stringValue();

            if ((cmd == null) || (cmd.length() < 1)) {
                return;
            }
            long timeSent = 0;

            try {
                // Everything after the first character is the send time, so "T12345" yields 12345.
                // If parsing fails, timeSent stays 0 and processing continues.
                timeSent = Long.parseLong(cmd.substring(1));
            } catch (final NumberFormatException e) {
                e.printStackTrace();
                System.out.println("mode: '" + cmd + "'");
            }

            // The opening mark is counted by setting messageCount to 1 below, and the closing mark
            // is counted here. For example, M, three T messages, then M gives 5.
            if (this.inProgress) {
                this.messageCount++;
            }

            // Trip time is now minus the embedded send time. It is recorded for every accepted
            // message with a non-empty field 11, whether or not a run is in progress. Only
            // positive values add to the totals, while min and max take any value.
            final long tripTime = System.currentTimeMillis() - timeSent;

            if (tripTime > 0) {
                this.totalTripTime += tripTime;
                globalTotalTripTime += tripTime;
            }

            if (this.minTripTime > tripTime) {
                this.minTripTime = tripTime;
            }

            if (this.maxTripTime < tripTime) {
                this.maxTripTime = tripTime;
            }

            if (activeDetectors > 0) {
                TestSpeedDetector.globalMessageCount++;
            }

            // Global min and max are folded in from this detector's extremes rather than from
            // tripTime.
            if (globalMinTripTime > this.minTripTime) {
                globalMinTripTime = this.minTripTime;
            }

            if (globalMaxTripTime < this.maxTripTime) {
                globalMaxTripTime = this.maxTripTime;
            }

            if (cmd.startsWith(MODE_START_STOP_MARK)) {
                // Field 52 is formatted with nanosecond sub-second precision, and only for the log
                // lines.
                final String sentTS = message.getFieldValue(52).stringValue(null, SubSecondPrecision.NANOSECONDS.getPrecision(), true);

                if (!this.inProgress) {
                    // Two-way runs start at the embedded send time of the first reply, so that
                    // message's trip is included. One-way runs start at receipt.
                    this.firstMessageTime = this.twoWayMode ? timeSent : System.currentTimeMillis();
                    this.inProgress = true;
                    this.messageCount = 1;
                    if (this.twoWayMode) {
                        System.out.println(this.connectionName + " - received first reply message at " + this.dateFormat.format(new Date(System.currentTimeMillis())) + ". It was sent at "
                                + this.dateFormat.format(new Date(timeSent)));
                    } else {
                        System.out.println(this.connectionName + " - received first message at " + this.dateFormat.format(new Date(this.firstMessageTime)) + ". It was sent at "
                                + sentTS);
                    }
                    // The first detector to start sets the global start time and restarts the
                    // global count at 1, covering this mark.
                    if (activeDetectors == 0) {
                        globalStartTime = this.firstMessageTime;
                        TestSpeedDetector.globalMessageCount = 1;
                    }
                    activeDetectors++;
                } else {
                    this.lastMessageTime = System.currentTimeMillis();

                    final double realSpeed = TestUtils.calculateSpeedPerSecond(this.firstMessageTime, this.lastMessageTime, this.messageCount);

                    this.inProgress = false;

                    final StringBuffer logString = new StringBuffer(1000);
                    logString.append(this.connectionName).append(" - received last message at ").append(this.dateFormat.format(new Date(this.lastMessageTime))).append(
                            ". It was sent at " + sentTS).append("\n");
                    // AVG trip time uses integer division by messageCount, which is at least 1
                    // here; 50 ms over 5 messages prints 10 ms.
                    logString.append(this.connectionName).append(this.twoWayMode ? " - Total sent messages: " : " - Total received messages: ").append(this.messageCount).append(".\n").append(
                            this.connectionName).append(" - Total test time: ").append(
                            (this.lastMessageTime - this.firstMessageTime)).append(" ms.\n").append(this.connectionName).append(" - average ").append(this.type).append(" speed: ").append(realSpeed).append(
                            " msgs/sec.\n").append(this.connectionName).append(" - MIN ").append(this.type).append(" trip time: ").append(this.minTripTime).append(" ms.\n").append(this.connectionName)
                            .append(" - MAX ").append(this.type).append(" trip time: ").append(this.maxTripTime).append(" ms.\n").append(this.connectionName).append(" - AVG ").append(this.type).append(
                            " trip time: ").append((this.totalTripTime / this.messageCount)).append(" ms.\n");

                    // Only trip stats are cleared; messageCount and firstMessageTime are
                    // overwritten when the next run opens.
                    this.resetRoundStats();

                    activeDetectors--;

                    // The global summary uses this detector's direction label and end time. The
                    // global count is reset only when the next run opens.
                    if (activeDetectors == 0) { // last test done?
                        globalEndTime = this.lastMessageTime;

                        final double globalRealSpeed = TestUtils.calculateSpeedPerSecond(globalStartTime, globalEndTime, TestSpeedDetector.globalMessageCount);

                        logString.append(this.twoWayMode ? "Total sent messages: " : "Total received messages: ").append(TestSpeedDetector.globalMessageCount)
                                .append(".\n").append("Total test time: ").append(
                                        (globalEndTime - globalStartTime)).append(" ms.\n").append(
                                        "Total average ").append(this.type).append(" speed: ").append(globalRealSpeed).append(" msgs/sec.\n").append("Total MIN ").append(this.type).append(" trip time: ")
                                .append(globalMinTripTime).append(" ms.\n").append("Total MAX ").append(this.type).append(" trip time: ").append(globalMaxTripTime).append(" ms.\n").append("Total AVG ")
                                .append(this.type).append(" trip time: ").append((globalTotalTripTime / TestSpeedDetector.globalMessageCount)).append(" ms.\n");

                        this.resetGlobalStats();
                    }
                    System.out.println(logString);
                }
            }
        }
    }

    private boolean isAcceptedType( String type ) {
        if (!this.inProgress) {
            return type.equals(this.msgTypeNewOrderSingle) || type.equals(this.msgTypeExecutionReport);
        } else {
            return this.twoWayMode ? type.equals(this.msgTypeExecutionReport) : type.equals(this.msgTypeNewOrderSingle);
        }
    }

    private void resetRoundStats() {
        this.minTripTime = Long.MAX_VALUE;
        this.maxTripTime = 0;
        this.totalTripTime = 0;
    }

    private void resetGlobalStats() {
        globalMinTripTime = Long.MAX_VALUE;
        globalMaxTripTime = 0;
        globalTotalTripTime = 0;
    }

}
