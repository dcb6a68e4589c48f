/*
 * Lets many threads share one defaulter by pooling instances that are not thread-safe. Each call
 * takes a pooled instance, or has the creator build one when the pool is empty, then delegates and
 * hands the instance back in a finally block, so an instance serves one call at a time. Instances
 * are never dropped, so the pool grows to match peak concurrent use. XMLConverterCreator builds
 * each instance by converting the stored XML into a rules container; on failure it logs the error
 * and returns null.
 */
package com.zalrizo.util.defaulting;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.defaulting.rules.IDefaulterRulesContainer;
import com.zalrizo.util.defaulting.xml.IRulesContainerXmlConverter;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayDeque;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Thread safe implementation of {@link IDefaulter} that creates separate <b>IDefaulter</b> instances
 * internally for each thread and reuses them according to a given creator (factory).
 */

@ThreadSafe
public class ThreadSafeDefaulter implements IDefaulter {

    private IDefaulterCreator creator;

    /**
     * This deque is guarded by its own monitor. Taking from and returning to the front means the
     * most recently released instance is reused first.
     */
    private final ArrayDeque<IDefaulter> defaulters = new ArrayDeque<IDefaulter>();

    public ThreadSafeDefaulter(IDefaulterCreator creator) {
        this.creator = creator;
    }

    public ThreadSafeDefaulter(String resourceName, XMLData xmlData,
            IRulesContainerXmlConverter rulesContainerXmlConverter_) {
        this(new XMLConverterCreator(resourceName, xmlData, rulesContainerXmlConverter_));
    }

    public IDefaulterCreator getCreator() {
        return this.creator;
    }

    private IDefaulter acquire() {
        IDefaulter result = null;
        // The lock covers only the removal. Creation happens outside it, so a slow create does not
        // block other threads, but the creator may be called concurrently.
        synchronized (this.defaulters) {
            if (!this.defaulters.isEmpty()) {
                result = this.defaulters.removeFirst();
            }
        }
        if (result == null) {
            // This may be null when the creator fails, as XMLConverterCreator does after logging.
            result = this.creator.create();
        }
        return result;
    }

    private void release(IDefaulter defaulter) {
        // The null check keeps failed creations out of the pool.
        if (defaulter != null) {
            synchronized (this.defaulters) {
                this.defaulters.addFirst(defaulter);
            }
        }
    }

    /**
     * Each call gets its own instance for its duration, since IDefaulter implementations are not
     * thread-safe. If acquire returns null, this throws DefaulterException.
     */
    @Override public void applyDefaulting(IDefaulterHelper defaulterHelper, boolean validate) throws DefaulterException {
        IDefaulter defaulter = acquire();
        if (defaulter == null) {
            // The configuration error is built with a null cause, since the underlying failure was
            // already handled by the creator.
            throw DefaulterException.createConfigurationError(null, "Defaulter could not be created");
        }
        try {
            defaulter.applyDefaulting(defaulterHelper, validate);
        } finally {
            release(defaulter);
        }
    }

    @Override
    public IDefaulterRulesContainer getDefaulterRules() {
        // This returns the rules container of whichever instance the pool hands out, and that
        // instance is released before the caller uses the container.
        IDefaulter defaulter = acquire();
        try {
            return defaulter.getDefaulterRules();
        } finally {
            release(defaulter);
        }
    }

    @Override
    public void runDry(IDefaulterHelper defaulterHelper) throws DefaulterException {
        IDefaulter defaulter = acquire();
        if (defaulter == null) {
            throw DefaulterException.createConfigurationError(null, "Defaulter could not be created");
        }
        try {
            defaulter.runDry(defaulterHelper);
        } finally {
            release(defaulter);
        }
    }

    /**
     * Each create call runs the converter over the same resource name and XML data to build a new
     * Defaulter.
     */
    public static class XMLConverterCreator implements IDefaulterCreator {

        private String resourceName;

        private XMLData data;

        protected IRulesContainerXmlConverter rulesContainerConverter_;

        public XMLConverterCreator(String resourceName, XMLData data,
                IRulesContainerXmlConverter rulesContainerXmlConverter_) {
            this.resourceName = resourceName;
            this.data = data;
            this.rulesContainerConverter_ = rulesContainerXmlConverter_;
        }

        @Override
        public IDefaulter create() {
            try {
                return new Defaulter(createRules());
            } catch (DefaulterException e) {
                processCreateDefaulterException(e);
                return null;
            }
        }

        /**
         * This protected hook lets subclasses change how rules are loaded.
         */
        protected IDefaulterRulesContainer createRules() throws DefaulterException {
            return this.rulesContainerConverter_.convertFromXMLData(this.resourceName, this.data);
        }

        /**
         * This protected hook lets subclasses change how creation failures are reported. The
         * default writes the resource name and exception to the error log.
         */
        protected void processCreateDefaulterException(DefaulterException e) {
            GlobalSystem.getLogFacility().error().write("Error while loading defaulter resource \"" + this.resourceName + "\":\n" + e);
        }
    }

    /**
     * The factory is called from acquire whenever the pool is empty, possibly from several threads
     * at once. It may return null to signal failure.
     */
    public interface IDefaulterCreator {
        IDefaulter create();
    }

}
