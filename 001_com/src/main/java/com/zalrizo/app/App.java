/*
 * Starts the application's services from configuration and then runs the Multiplexor loop.
 * startServices optionally initializes the Multiplexor, then builds each service named in the
 * "services" list into a shared static map. runMultiplexor then runs the loop when the
 * "multiplexor" flag is on, which defaults to true. The main methods load properties and do both
 * steps on the calling thread. initialize does them on a daemon thread and returns once services
 * are built.
 */
package com.zalrizo.app;

import com.zalrizo.app.service.IService;
import com.zalrizo.app.service.ServiceFactory;
import com.zalrizo.nio.multiplexor.Multiplexor;
import com.zalrizo.properties.AppProperties;
import com.zalrizo.properties.DefaultPropertiesController;
import com.zalrizo.properties.GlobalSystemPropertiesController;
import com.zalrizo.properties.Properties;
import com.zalrizo.properties.SubProperties;
import com.zalrizo.thread.ProcessorAffinity;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IInitializable;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class App implements IInitializable {
    private static final HashMap<String, IService> services = new HashMap<String, IService>();
    /**
     * Set on the first startServices call, even if that call later fails, so any second start
     * throws.
     */
    private static AtomicBoolean started = new AtomicBoolean();

    private static void startServices() throws Exception {
        if (started.getAndSet(true))
            throw new IllegalStateException("This method is meant to be called only once per process life");
        // Init must precede runMultiplexor, which uses the instance under the same flag.
        if (AppProperties.instance().getBool("multiplexor", true))
            Multiplexor.init();
        for (String serviceName: AppProperties.instance().getStringList("services", EmptyArrays.STRING_ARRAY)) {
            // Each service reads its own keys through a prefix, so service "x" finds its class
            // under "x.implClass".
            addService(serviceName, SubProperties.create(AppProperties.instance(), serviceName + "."));
        }
    }

    /**
     * A duplicate name replaces the earlier service in the map.
     */
    public static void addService(String serviceName, Properties properties) throws Exception {
        GlobalSystem.getLogFacility().debug().write("Creating " + serviceName + " service...");
        IService service = ServiceFactory.createService(properties);
        services.put(serviceName, service);
    }

    private static void runMultiplexor() {
        if (AppProperties.instance().getBool("multiplexor", true))
            Multiplexor.instance().run();
    }

    private static void start() throws Exception {
        startServices();
        runMultiplexor();
    }

    public static IService getService(String serviceName) {
        // Returns null for a name that was never added.
        return services.get(serviceName);
    }

    @Override
    public void initialize(final XMLData data) {
        AppProperties.init(data.getAttributeStringValue("properties", null), new GlobalSystemPropertiesController());
        GlobalSystem.getLogFacility().info().write("Starting Multiplexor thread...");

        // The caller waits only for services to be built, not for the Multiplexor loop, which runs
        // on afterwards in the same thread.
        final CountDownLatch latch = new CountDownLatch(1);
        // Carries a startup exception back to the waiting thread, and countDown makes the write
        // visible after await.
        final Exception[] failure = new Exception[1];

        Thread thread = new Thread("Multiplexor") {
            @Override
            public void run() {
                ProcessorAffinity.getInstance().setCurrentThreadAffinityMaskFromProperty();

                try {
                    startServices();
                } catch (Exception e) {
                    failure[0] = e;
                    // Rethrowing ends this thread, so runMultiplexor is skipped when startup
                    // fails.
                    throw new IllegalStateException(e);
                } finally {
                    latch.countDown();
                }

                runMultiplexor();
            }
        };
        // The daemon flag stops this thread from keeping the JVM alive on its own.
        thread.setDaemon(true);
        thread.start();

        try {
            latch.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and initialize may then return before startup has
            // finished.
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null)
            throw new IllegalStateException(failure[0]);
    }

    public static void mainForTest(String... args) throws Exception {
        AppProperties.init("test", new DefaultPropertiesController(args));
        start();
    }

    public static void main (String configPath) throws Exception {
         AppProperties.init(configPath);
         start();
    }
    
    public static void main(String[] args) throws Exception {
        // Only args[0] is used as the config path; any further arguments are ignored.
        if (args.length == 0) {
            GlobalSystem.getLogFacility().error().write("Expected 1 parameter, application config file path");
            return;
        }
		main(args[0]);
	}
}
