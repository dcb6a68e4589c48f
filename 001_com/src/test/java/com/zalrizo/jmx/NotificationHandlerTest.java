/*
 * Gives an anonymous NotificationHandlerBase, which records whatever reaches handleNotification, a
 * period covering the whole day. It checks that processNotification passes on both a notification
 * stamped now and one stamped one day later, in that order.
 */
package com.zalrizo.jmx;

import static org.junit.Assert.assertEquals;

import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.Notification;

import org.junit.Test;

/**
 * A notification handler passes on the notifications that its regulator lets through.
 */
public class NotificationHandlerTest
{
    @Test
    public void theDailyPeriodOpensAgainOnTheNextDay() throws Exception
    {
        final List<Notification> handled = new ArrayList<Notification>();
        NotificationHandlerBase handler = new NotificationHandlerBase()
        {
            public void handleNotification(Notification notification, Object handback)
            {
                handled.add(notification);
            }
        };
        // the period is the whole day
        handler.initialize(new XMLData("<Handler name=\"daily\" timeFormat=\"H:mm:ss\" startTime=\"0:00:00\" endTime=\"23:59:59\"/>"));
        long now = System.currentTimeMillis();
        Notification today = new Notification("alarm", "source", 1, now);
        // 24 * 3600 * 1000 = 86,400,000 ms, exactly one day after the first notification's time
        // stamp.
        Notification tomorrow = new Notification("alarm", "source", 2, now + 24 * 3600 * 1000L);

        // Both go through processNotification, so handled only holds what the period let through.
        handler.processNotification(today, null);
        handler.processNotification(tomorrow, null);
        assertEquals(Arrays.asList(today, tomorrow), handled);
    }
}
