package com.zalrizo.appadmin;

import static org.junit.Assert.assertNotNull;

import com.zalrizo.eventsrvc.sockets.ChildJvm;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * AppAdminComponent runs the app admin (RMI inward adapter, its reference in the directory) with its
 * own process operator registered; AppAdminClient, in another process, lists the registered
 * components and runs a command on one of them; the admin pings the process operator of a worker
 * (AppAdminClient -type Worker) in another process.
 */
public class AppAdminComponentWithClientTest {

    private ChildJvm component;
    private ChildJvm client;

    @After
    public void tearDown() throws Exception {
        // The client is stopped before the component it talks to.
        for (ChildJvm child : new ChildJvm[] { client, component })
            if (child != null)
                child.stop();
    }

    private File folder() throws Exception {
        File folder = Files.createTempDirectory("appadmin").toFile();
        // Each test gets its own folder, because the child JVMs run there and read "bootstrap.xml"
        // by relative path.
        try (InputStream in = getClass().getResourceAsStream("bootstrap.xml")) {
            Files.copy(in, new File(folder, "bootstrap.xml").toPath());
        }
        return folder;
    }

    @Test(timeout = 90000)
    public void clientListsTheComponentsAndCallsACommandOnOne() throws Exception {
        File folder = folder();
        component = new ChildJvm(folder, AppAdminComponent.class.getName(), "-bootstrapDataFile", "bootstrap.xml");
        // The client starts only after the admin reports it is initialized, so that the admin can
        // already be found.
        assertNotNull("app admin up", component.await("AppAdminComponent::appadmin initialized", 30000));

        client = new ChildJvm(folder, AppAdminClient.class.getName(), "-bootstrapDataFile", "bootstrap.xml", "-list");
        assertNotNull("component listed", client.await("AppAdminComponent::appadmin", 30000));
        // Stopped before the next client is started in the same field, so tearDown does not miss
        // it.
        client.stop();

        client = new ChildJvm(folder, AppAdminClient.class.getName(), "-bootstrapDataFile", "bootstrap.xml",
            "-call", "call AppAdminComponent::appadmin testArgs first second");
        assertNotNull("command run on the component", client.await("AppAdminComponent::appadmin>Text command received:testArgs", 30000));
        // The last argument of the command shows up in the output after the first one.
        assertNotNull(client.await("second", 5000));
    }

    @Test(timeout = 90000)
    public void theAppAdminPingsAWorkerOfAnotherProcess() throws Exception {
        File folder = folder();
        // Detailed ping logging is needed for the success line awaited below to be written.
        component = new ChildJvm(folder, Arrays.asList("-DdetailedPingLogging=true"), AppAdminComponent.class.getName(),
            "-bootstrapDataFile", "bootstrap.xml");
        assertNotNull("app admin up", component.await("AppAdminComponent::appadmin initialized", 30000));

        client = new ChildJvm(folder, AppAdminClient.class.getName(), "-bootstrapDataFile", "bootstrap.xml",
            "-type", "Worker", "-name", "w1", "-interactive");
        // The ping data goes to the worker over RMI.
        assertNotNull("worker pinged", component.await("Pinging of operator with name 'Worker::w1' has been successfully completed", 30000));
    }
}
