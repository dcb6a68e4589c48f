package com.zalrizo.util.log;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.SystemUtilities;
import com.zalrizo.util.value.Value;

/**
 * Fills output producers with common values.
 *
 */
public class LogOutputDestinationValueFiller implements IValueFiller {
    /** Moment when process was started. */
    public static final String KEY_START_MOMENT = "StartMoment";

    /** Current moment. */
    public static final String KEY_CURRENT_MOMENT = "CurrentMoment";

    /** Alternative key for the moment when process was started. */
    public static final String KEY_START_TIME = "StartTime";

    /** Current process ID value. */
    public static final String KEY_PROCESS_ID = "ProcessId";

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean fillValue(Object key, Value value) {
        // Only String keys are matched; any other key type, or null, falls through and returns
        // false so another filler can be tried.
        if (key instanceof String) {
            switch ((String) key) {
                case KEY_START_MOMENT:
                case KEY_START_TIME:
                    // Both moment keys share the same type, so the two start keys stay
                    // interchangeable.
                    value.setType(Value.typeUTCTimestamp);
                    value.setValue(GlobalSystem.getInitializationStartTime());
                    return true;

                case KEY_CURRENT_MOMENT:
                    value.setType(Value.typeUTCTimestamp);
                    value.setValue(System.currentTimeMillis());
                    return true;

                case KEY_PROCESS_ID:
                    value.setType(Value.typeLong);
                    value.setValue(SystemUtilities.getPID());
                    return true;
                default:
                    break;
            }
        }

        // Unknown keys leave the value untouched.
        return false;
    }
}
