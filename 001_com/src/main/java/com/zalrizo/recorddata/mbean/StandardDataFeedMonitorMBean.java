package com.zalrizo.recorddata.mbean;

/**
 * Management interface of StandardDataFeedMonitor: the feeds it watches and the notification types
 * it may send.
 */
public interface StandardDataFeedMonitorMBean {
    /** Notification type, fired when target data feed looses its connections */
    public static final String  DATA_FEED_DISCONNECTED = "DataFeedDisconnected";
    /** Notification type, fired when target data feed regains its connections */
    public static final String  DATA_FEED_RECONNECTED = "DataFeedReconnected";

    /** A list of notifications that can be fired */
    public static final String[]    VALID_NOTIFICATIONS = new String[] {
        DATA_FEED_DISCONNECTED,
        DATA_FEED_RECONNECTED
    };

    /**
     * Configuration attribute holding the watched feed names, split on comma, semicolon, tab or
     * bar.
     */
    String  ATTR_DATA_FEED_NAME_LIST = "dataFeedNameList";


    String[] getDataFeedNames();

    boolean addDataFeedName(String dataFeedName);

    boolean rmvDataFeedName(String dataFeedName);

    /**
     * Returns a list of notifications that can be fired by this mbean.
     */
    String[] getValidNotifications();

    /**
     * Returns a list of currently enabled notifications.
     */
    String[] getNotifications();

    boolean addNotification(String notificationName);

    boolean rmvNotification(String notificationName);
}
