/*
 * Logs each received JMX notification at info level as a single line joining a fixed prefix, the
 * notification type and its message.
 */
package com.zalrizo.eltrader.engine.mbean;

import com.zalrizo.jmx.NotificationHandlerBase;
import com.zalrizo.util.GlobalSystem;

import javax.management.Notification;

/**
 * Notification handler custom implementation for engine events.
 *
 */
public class ProductionTimeEngineEventMonitor extends NotificationHandlerBase {

    /**
     * The handback object is ignored, so every notification is logged the same way.
     */
    public void handleNotification(Notification notification, Object handback) {

        GlobalSystem.getLogFacility().info().write(
                eventPrefix + typeLabel + notification.getType() + separator + 
                messageLabel + notification.getMessage());
    }

    /**
     * For example, type ConnectionIsUp with message "A is up." logs "PRODUCTION TIME ENGINE
     * MONITOR EVENT: type=ConnectionIsUp, message=A is up.".
     */
    private static String eventPrefix="PRODUCTION TIME ENGINE MONITOR EVENT: ";
    private static String typeLabel="type=";
    private static String messageLabel="message=";
    private static String separator=", ";
}
