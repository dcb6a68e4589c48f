/*
 * Runs App from property strings and checks which services it creates and what settings each one
 * receives.
 */
package com.zalrizo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * App creates each service named in its properties through ServiceFactory, with the settings
 * under the service's own prefix.
 */
public class AppTest {

    @Test
    public void createsTheNamedServicesWithTheirOwnSettings() throws Exception {
        // Only keys under "first." reach the first service. The bare greeting key lies under no
        // service's prefix, so the second service, which has an implClass but no greeting, gets
        // null.
        App.mainForTest("multiplexor=false",
                "services=first,second",
                "first.implClass=com.zalrizo.app.RecordingService",
                "first.greeting=hello",
                "second.implClass=com.zalrizo.app.RecordingService",
                "greeting=not for a service");

        assertTrue(App.getService("first") instanceof RecordingService);
        assertEquals("hello", ((RecordingService) App.getService("first")).greeting);
        assertNull(((RecordingService) App.getService("second")).greeting);
        // A name missing from the services list yields null rather than an exception.
        assertNull(App.getService("third"));
    }
}
