package com.zalrizo.recorddata;

import com.zalrizo.util.GlobalSystem;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>Class holding record data facility properties. Synchronized
 * so can be directly set/get from different threads.</p>
 */
public class RDProperties {

    /**
     * Name of this properties, used for logging.
     */
    private final String logName;
    /**
     * Properties. Accessed from different threads, so access is synchronized.
     */
    private final HashMap<String, Object> values = new HashMap<>();
    /**
     * Listeners. Can be set from different threads, so COWArrayList is used.
     */
    private final CopyOnWriteArrayList<IRDPropertyListener> listeners = new CopyOnWriteArrayList<>();

    public RDProperties(String logName) {
        this.logName = logName;
    }

    /**
     * Gets property value.
     */
    public Object get(String propName) {
        synchronized (values) {
            return values.get(propName);
        }
    }

    /**
     * Sets property value.
     */
    public void set(String propName, Object value) {
        // Listeners get the previous value; null means the property was absent before.
        Object oldValue;
        synchronized (values) {
            // Setting null removes the property.
            if (value == null) {
                oldValue = values.remove(propName);
                if (oldValue == null) {
                    if (GlobalSystem.getLogFacility().debug().getOutputLevel() >= 2) {
                        GlobalSystem.getLogFacility().debug().write(logName, 2, "Facility property '" + propName + "' was removed");
                    }
                }
            } else {
                oldValue = values.put(propName, value);
                if (GlobalSystem.getLogFacility().debug().getOutputLevel() >= 2) {
                    GlobalSystem.getLogFacility().debug().write(logName, 2, "Set facility property '" + propName + "'->'" + value + "'");
                }
            }
        }
        // Listeners run outside the lock, so a listener may call back into this object without
        // deadlock, but it can see notifications out of order with concurrent sets.
        for (IRDPropertyListener listener: listeners) {
            listener.onPropertyChanged(propName, oldValue, value);
        }
    }

    /**
     * Gets list of property names.
     */
    public String[] getList() {
        synchronized (values) {
            // A snapshot taken under the lock, so later changes do not affect the returned array.
            return values.keySet().toArray(new String[values.size()]);
        }
    }

    public void addListener(IRDPropertyListener listener) {
        listeners.add(listener);
    }

    public void removeListener(IRDPropertyListener listener) {
        listeners.remove(listener);
    }
}
