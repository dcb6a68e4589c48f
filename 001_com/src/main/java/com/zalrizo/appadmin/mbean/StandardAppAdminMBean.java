package com.zalrizo.appadmin.mbean;

import java.io.IOException;

/**
 * JMX management interface of StandardAppAdmin, following the standard "class name + MBean"
 * convention.
 */
public interface StandardAppAdminMBean {
    public static final String PROCESS_IS_DOWN = "ProcessIsDown";
    public static final String PROCESS_IS_UP = "ProcessIsUp";

    /**
     * The only names addNotification and rmvNotification accept. They are also the Notification
     * types sent.
     */
    public static final String[] VALID_NOTIFICATIONS = { PROCESS_IS_DOWN, PROCESS_IS_UP };

    /**
     * Same attribute name that initialize reads for the operator pattern.
     */
    public static final String ATTR_PROCESS_OPERATOR_PATTERN = "processOperatorPattern";

    /**
     * Issue a command.
     *
     * @param command The command line to interpret.
     * @return The response string
     * @throws IOException
     */
    public String issueCommand(String command) throws IOException;

    /**
     * Sets the regular expression pattern used to filter the events notifications sent by this MBean.
     *
     * @param regex the regular expression.
     */
    public void setProcessPattern(String regex);

    /**
     * Gets the regular expression pattern used to filter the events notifications sent by this MBean.
     *
     * @return the pattern.
     */
    public String getProcessPattern();

    /**
     * Get the list of valid notification names.
     * @return List of valid notification names
     */
    public String[] getValidNotifications();

    /**
     * Get the notifications which are enabled.
     * @return List of enabled notifications
     */
    public String[] getNotifications();

    /**
     * Enables a notification.
     * @param noticename the name of the notification to enable.
     * @return true if the notification is enabled; false otherwise.
     */
    public boolean addNotification(String noticename);

    /**
     * Remove a notification.
     * @param noticename the name of the notification to disable.
     * @return true if the notification is disabled; false otherwise.
     */
    public boolean rmvNotification(String noticename);

}
