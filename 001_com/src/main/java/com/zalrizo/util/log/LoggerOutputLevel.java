package com.zalrizo.util.log;

/**
 * Logger output levels, ordered by their ids.
 *
 */
public enum LoggerOutputLevel {

    /**
     * Minimal output level, messages that require user to respond to system problems.
     */
    MIN(0),
    /**
     * Default level of messages, events need to be reported to the lowest administrators level on engine side: errors, start/stop/initialisation
     * / reconfiguration events, performance and statistical events.
     */
    DEFAULT(1),
    /**
     * Maximum level, additional messages used mostly for debugging purposes.
     */
    MAX(2);

    private final int value;

    LoggerOutputLevel(int value) {
        this.value = value;
    }

    public int getId() {
        return value;
    }

    /**
     * The comparison uses the ids, so adding a level means keeping the ids in the order the levels
     * run from MIN to MAX.
     */
    public boolean ge(LoggerOutputLevel level) {
        // For example, DEFAULT.ge(MIN) is 1 >= 0, which is true, while MIN.ge(MAX) is 0 >= 2,
        // which is false.
        return getId() >= level.getId();
    }

}
