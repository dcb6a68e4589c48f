package com.zalrizo.eltrader.engine.mbean;

/**
 * The engine agent MBean provides a notification-producer and
 * notification-consumer interface for a group of ELTrader engine connections
 * running inside this process.
 * <p/>
 * In general, while this class provides setters for configuring connections and
 * desired notifications, the MBean is considered read-only.
 */
public interface StandardEngineMBean{

    /**
     * These string values are the JMX notification types, so a name listed in the configuration
     * must match one of them exactly, including case.
     */
    public static final String UNGRACEFUL_DISCONNECT = "UngracefulDisconnect";
    public static final String DATABASE_ERROR = "DataBaseError";
    public static final String CONNECTION_IS_UP = "ConnectionIsUp";
    public static final String CONNECTION_IS_DOWN = "ConnectionIsDown";
    public static final String CONNECTION_IS_UP_DURING_PRODUCTION_TIME = "ConnectionIsUpDuringProductionTime";
    public static final String CONNECTION_IS_DOWN_DURING_PRODUCTION_TIME = "ConnectionIsDownDuringProductionTime";


    // The valid notifications that are declared in the config
    String[] VALID_NOTIFICATIONS =
            {
                    UNGRACEFUL_DISCONNECT,
                    DATABASE_ERROR,
                    CONNECTION_IS_UP,
                    CONNECTION_IS_DOWN,
                    CONNECTION_IS_UP_DURING_PRODUCTION_TIME,
                    CONNECTION_IS_DOWN_DURING_PRODUCTION_TIME
            };

    /**
     * Same attribute name that StandardEngine.initialize reads for the initial pattern.
     */
    public static final String ATTR_CONNECTION_NAME_PATTERN = "connectionNamePattern";

    // List of configured connections
	// Non-null if any connections are configured.
	String[] getAllAccessibleConnections();

	// Array of configured connection names monitored by this
	// mbean, which match the search pattern (see {@link #getConnectionPattern()}).
	// If the pattern is null, this array
	// will contain all the configured connection names and will
	// be the same as the array returned by {@link #getAllAccessibleConnections()}
	// Non null if any connections are configured.
	String[] getMatchingConnections();

	// Update the search pattern. Acceptable regular expressions are detailed
	// in the Pattern class documentation.
	// Example 1:
	// setConnectionPattern(".*")
	//    Match all connections.
	// Example 2:
	// setConnectionPattern("bull.*")
	//    Match the connections which start with bull.
	void setConnectionPattern(String sPattern);

	// Retrieve the connection search pattern used to configure this MBean.
	String getConnectionPattern();

	// ======================
    // Notifications
	// ======================

    // List of supported notifications, as defined by this
	// mbean.
	// Non null if any notifications are configured.
	String[] getValidNotifications();

	// Array of notification types to uniquely identify by this
	// mbean.
	// Non-null at the end of initialization
	String[] getNotifications();

	//
	// Add the specified notification to the set of desired notifications.
	// @return true if successfully added
	// @throw IllegalArgumentException if the notification is not included
	//          in the list of valid notifications. See {@link #getValidNotifications()}
	//
	boolean addNotification(String sNotification);

	// Delete the specified notification from the set of desired notifications.
	// @throw IllegalArgumentException if the notification is not included
	//          in the list of valid notifications. See {@link #getValidNotifications()}
	// @return true if successfully removed
	boolean rmvNotification(String sNotification);


}
