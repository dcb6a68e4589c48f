package com.zalrizo.appadmin;

import static org.junit.Assert.assertNotNull;

import com.zalrizo.eventsrvc.sockets.ChildJvm;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * AppAdminComponent runs the app admin (RMI inward adapter, its reference in the directory) with its
 * own process operator registered; AppAdminClient, in another process, lists the registered
 * components and runs a command on one of them.
 */
public class AppAdminComponentWithClientTest {

    private ChildJvm component;
    private ChildJvm client;

    @After
    public void tearDown() throws Exception {
        for (ChildJvm child : new ChildJvm[] { client, component })
            if (child != null)
                child.stop();
    }

    @Test(timeout = 90000)
    public void clientListsTheComponentsAndCallsACommandOnOne() throws Exception {
        File folder = Files.createTempDirectory("appadmin").toFile();
        try (InputStream in = getClass().getResourceAsStream("bootstrap.xml")) {
            Files.copy(in, new File(folder, "bootstrap.xml").toPath());
        }
        component = new ChildJvm(folder, AppAdminComponent.class.getName(), "-bootstrapDataFile", "bootstrap.xml");
        assertNotNull("app admin up", component.await("AppAdminComponent::appadmin initialized", 30000));

        client = new ChildJvm(folder, AppAdminClient.class.getName(), "-bootstrapDataFile", "bootstrap.xml", "-list");
        assertNotNull("component listed", client.await("AppAdminComponent::appadmin", 30000));
        client.stop();

        client = new ChildJvm(folder, AppAdminClient.class.getName(), "-bootstrapDataFile", "bootstrap.xml",
            "-call", "call AppAdminComponent::appadmin testArgs first second");
        assertNotNull("command run on the component", client.await("AppAdminComponent::appadmin>Text command received:testArgs", 30000));
        assertNotNull(client.await("second", 5000));
    }
}
