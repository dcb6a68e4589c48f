/*
 * Builds connection-status-aware communication links from an XML configuration element. A plain
 * link is a ReconnectingCommunicationLink wrapped in an AsyncWriteCommunicationLink, and all its
 * status listeners are merged into one Multicaster. newLink also starts a ReaderThread for the
 * link, the butler servant and the configured pause. The instance methods use the config,
 * introducer, butler and listeners stored by the constructor or setters, while the static
 * overloads take each of them as arguments.
 */
package com.zalrizo.net.broker.link;

import com.zalrizo.net.broker.IServant;
import com.zalrizo.net.broker.ReaderThread;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.TimeUnitUtil;
import com.zalrizo.util.reflect.ConstructionUtilities;
import com.zalrizo.util.reflect.proxy.Multicaster;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class ReconnectingCommunicationLinkFactory {
    private XMLData config;
    private IIntroducer introducer;
    private IServant butler;

    /**
     * Starts as an empty list so that newLink and newPlainLink work even if the setter is never
     * called.
     */
    private Collection<? extends IConnectionStatusChangeListener> listeners = new ArrayList<IConnectionStatusChangeListener>();

    public ReconnectingCommunicationLinkFactory() {
        super();
    }

    public ReconnectingCommunicationLinkFactory(XMLData config, IIntroducer introducer, IServant butler) {
        this();
        setConfig(config);
        setIntroducer(introducer);
        setButler(butler);
    }

    public void setConfig(XMLData config) {
        this.config = config;
    }

    public void setIntroducer(IIntroducer introducer) {
        this.introducer = introducer;
    }

    public void setButler(IServant butler) {
        this.butler = butler;
    }

    /**
     * Stores the caller's collection as given; it replaces the default empty list.
     */
    public void setReconnectingCommunicationLinkListeners(Collection<? extends IConnectionStatusChangeListener> listeners) {
        this.listeners = listeners;
    }

    public ICommunicationLink newLink() {
        return newLink(config, introducer, butler, listeners);
    }

    public static ICommunicationLink newLink(XMLData config, IIntroducer introducer, IServant butler) {
        return newLink(config, introducer, butler, Collections.<IConnectionStatusChangeListener> emptySet());
    }

    public static ICommunicationLink newLink(XMLData config, IIntroducer introducer, IServant butler,
            Collection<? extends IConnectionStatusChangeListener> listeners) {
        ICommunicationLink link = newPlainLink(config, introducer, listeners);
        // The pause comes from the "pause" attribute of the same config that built the link.
        ReaderThread.start(link, butler, getPauseBetweenConnectionAttempts(config));
        return link;
    }

    /**
     * Uses the "pause" attribute, or "10 sec" when the attribute is absent or config is null, and
     * converts it with TimeUnitUtil, passing MILLISECONDS as the unit.
     */
    public static long getPauseBetweenConnectionAttempts(XMLData config) {
        final String pauseDefault = "10 sec";
        return TimeUnitUtil.valueWithDefaultUnit(
                (null != config) ? config.getAttributeStringValue("pause", pauseDefault) : pauseDefault,
                TimeUnit.MILLISECONDS);
    }

    public ICommunicationLink newPlainLink() {
        return newPlainLink(config, introducer, listeners);
    }

    public static ICommunicationLink newPlainLink(XMLData config, IIntroducer introducer) {
        return newPlainLink(config, introducer, Collections.<IConnectionStatusChangeListener> emptySet());
    }

    public static ICommunicationLink newPlainLink(XMLData config, IIntroducer introducer,
            Collection<? extends IConnectionStatusChangeListener> listeners) {
        // Configured observers come first; config must be non-null here because
        // fillConfiguredLinkObservers reads its children, unlike
        // getPauseBetweenConnectionAttempts, which accepts null.
        ArrayList<IConnectionStatusChangeListener> list = fillConfiguredLinkObservers(config,
                new ArrayList<IConnectionStatusChangeListener>());
        // The logging listener is added only when no configured observer could be built, so a link
        // always has at least one status listener of its own.
        if (list.isEmpty())
            list.add(new LoggingConnectionStatusChangeListener());

        // The caller's listeners become a single entry, a multicaster over their collection.
        list.add(Multicaster.newInstance(IConnectionStatusChangeListener.class, listeners));
        // The list is not extended after this point, so its spare capacity is released before it
        // is wrapped.
        list.trimToSize();

        return AsyncWriteCommunicationLink.newInstance(config, new ReconnectingCommunicationLink(config, introducer,
                Multicaster.newInstance(IConnectionStatusChangeListener.class, list)));
    }

    /**
     * Each child element named ConnectionStatusChangeListener inherits defaults from the parent
     * config and is instantiated reflectively. An element that fails to build is logged, together
     * with its throwable, and skipped, so the remaining listeners still load. The method returns
     * the same collection it was given.
     */
    static <C extends Collection<? super IConnectionStatusChangeListener>> C fillConfiguredLinkObservers(
            XMLData config, C coll) {
        for (XMLData data : config.getChildrenByTagName("ConnectionStatusChangeListener")) {
            data.setDefaultData(config);
            try {
                coll.add(ConstructionUtilities.newInstance(IConnectionStatusChangeListener.class, data));
            } catch (Throwable th) {
                GlobalSystem.getLogFacility().warning().write(data);
                GlobalSystem.getLogFacility().warning().write(th);
            }
        }

        return coll;
    }

    /**
     * Looks up the CommunicationBroker part without failing; a missing part returns null unless
     * required is true, in which case it throws BadConfigInfoException carrying the config text.
     */
    public static XMLData findCommunicationBrokerConfig(XMLData config, boolean required) {
        final String tagName = "CommunicationBroker";

        XMLData data = config.getDocumentPart(tagName, false);

        if (null == data && required)
            throw new BadConfigInfoException("XML Element " + tagName + " is required\n" + config);

        return data;
    }
}
