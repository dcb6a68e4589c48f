/*
 * Constants and managed operations for the alert monitor: the notification type, the XML attribute
 * read for the pattern, and the pattern accessors.
 */
package com.zalrizo.util.mbean;

public interface StandardGeneralSystemAlertMonitorMBean {

    final static String GENERAL_SYSTEM_ALERTS = "GeneralSystemAlerts";

    final static String ATTR_ALERT_ID_PATTERN = "alertIdPattern";

    final static String[] VALID_NOTIFICATIONS = { GENERAL_SYSTEM_ALERTS };

    void setAlertIdPattern(String pattern);

    String getAlertIdPattern();

    String[] getNotifications();

}
