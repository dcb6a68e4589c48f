/*
 * Keeps an ordered set of local names and, for each live link, a mirror of the remote registry's
 * bindings. link(..., false) must create a link's mirror before performNormal handles registry
 * traffic for it; link(..., true) drops the mirror and reports every mirrored binding as removed.
 * introduce subscribes with a correlation of the presenter name joined with "subsc" and then
 * announces the current names. addNames and removeNames change the set under the lock and send
 * only the names that actually changed to every mirrored link, outside the lock.
 */
package com.zalrizo.net.broker.link;

import com.zalrizo.net.broker.NullServant;
import com.zalrizo.net.broker.Registrar;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.reflect.proxy.Multicaster;
import com.zalrizo.util.string.SpecialStringTransformer;
import com.zalrizo.util.string.SplitUniteHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class <CODE>SimpleIntroducer</CODE> enables remote registry integration.
 * <p>
 * On introduction it subscribes to the remote registry and announces the local names.
 * Registry notifications ("recap" and "delta") are mirrored per link and forwarded
 * to the configured {@link IRemoteRegistryChangeListener}s.
 */
public class SimpleIntroducer extends NullServant implements IIntroducer {
    /** id portion for correlation identifier to distinguish registry-related traffic.*/
    static final String CORRELATION_SUBSCRIPTION = "subsc";

    public static final SpecialStringTransformer SpaceTransformer_ = Registrar.SpaceTransformer_;
    public static final SplitUniteHelper SplitUnite_ = Registrar.SplitUnite_;

    private final String registryName;
    private final String presenterName;
    private final Set<String> names;
    private final Map<ICommunicationOutput, RemoteRegistryMirror> mirrors;
    private final IRemoteRegistryChangeListener listener;

    public SimpleIntroducer() {
        this("Registry", "Presenter", Collections.<String>emptySet(),
            Collections.<IRemoteRegistryChangeListener>emptySet());
    }

    public SimpleIntroducer(String registryName, String presenterName, Collection<String> names,
        Collection<? extends IRemoteRegistryChangeListener> listeners)
    {
        this.registryName = registryName;
        this.presenterName = presenterName;
        // The set is copied into insertion order, and duplicate names collapse into one entry.
        this.names = new LinkedHashSet<String>(names);
        this.mirrors = new LinkedHashMap<ICommunicationOutput, RemoteRegistryMirror>();
        // All listeners are merged into one proxy, so each notification below reaches every one of
        // them.
        this.listener = Multicaster.newInstance(IRemoteRegistryChangeListener.class, listeners);
        setNames(Collections.singleton(presenterName));
    }


    public void introduce(ICommunicationOutput link) throws IOException {
        // The correlation attached here is what performNormal later checks to recognise registry
        // notifications.
        Message msg = new Message(registryName, presenterName).add("subscribe&list").add(
            Message.join(presenterName, CORRELATION_SUBSCRIPTION));
        link.send(msg);

        // A snapshot is taken under the lock; no "add" message is sent when there are no names.
        String [] names = snapshotNames();
        if (names.length > 0) {
            msg = new Message(registryName, presenterName)
                .add("add")
                .addAll(names);
            link.send(msg);
        }
    }


    /**
     * A terminating link has its mirror removed, and each mirrored binding is reported with a null
     * new value. Otherwise the link gets a fresh, empty mirror, which replaces any earlier one.
     */
    public synchronized void link(ICommunicationOutput link, boolean terminating) {
        if(terminating) {
            RemoteRegistryMirror removed = mirrors.remove(link);
            if(null != removed) {
                for(Map.Entry<String, String> e : removed.servants_.entrySet()) {
                    listener.remoteBindingChanged(link, e.getKey(), e.getValue(), null);
                }
            }
        } else {
            mirrors.put(link, new RemoteRegistryMirror());
        }
    }


    public synchronized void performNormal(ICommunicationOutput link, Message request) throws IOException {
        // Only messages aimed at the subscription correlation and coming from the registry are
        // handled; all other requests are ignored silently.
        if(CORRELATION_SUBSCRIPTION.equals(Message.correlation(request.target()))
                && registryName.equals(Message.base(request.origin()))) {
            // Requires a mirror registered for this link through link(link, false); an unknown
            // link has no mirror to update.
            RemoteRegistryMirror mirror = mirrors.get(link);
            Map<String, String> servants = mirror.servants_;

            Iterator<String> e = request.body().iterator();

            if(e.hasNext()) {
                String type = e.next();

                // The counter line is split into the current and the previous counter. With a
                // stored counter of "7", a delta of current "8" and previous "7" is applied and
                // stores "8". With previous "6" it is rejected.
                if("delta".equals(type)) {
                    boolean full = true;
                    String line = e.next();
                    List<String> counters = SplitUnite_.split(line, new ArrayList<String>(2));

                    if(counters.size() != 2) {
                        GlobalSystem.getLogFacility().warning().write("malformed message: line <" + line + ">\n" + request);
                    } else {
                        String curr = counters.get(0);
                        String prev = counters.get(1);

                        // Before any recap the stored counter is null, so prev.equals(null) is
                        // false and the first delta always triggers a full list request.
                        if(prev.equals(mirror.modCount_)) {
                            mirror.modCount_ = curr;
                            processRest(e, servants, link, request);
                            full = false;
                        } else {
                            GlobalSystem.getLogFacility().warning().write("modcount mismatch: current=<" + curr + ">, previous=<" + prev + ">, expected=<" + mirror.modCount_ + ">");
                        }
                    }

                    // After a malformed counter line or a counter mismatch, the mirror is not
                    // touched; the code asks for the full "list" in a reply to this request.
                    if(full) {
                        link.send(request.makeNormalReply().add("list"));
                    }
                } else if("recap".equals(type)) {
                    // A recap replaces the whole state, so its counter line is stored without
                    // comparing it to the previous one.
                    mirror.modCount_ = e.next();

                    // The old entries are reported as removed and cleared; the following
                    // lines replay the listed state.
                    for(Map.Entry<String, String> entry : servants.entrySet()) {
                        listener.remoteBindingChanged(link, entry.getKey(), entry.getValue(), null);
                    }
                    servants.clear();

                    processRest(e, servants, link, request);
                } else if(!CORRELATION_SUBSCRIPTION.equals(type)) {
                    GlobalSystem.getLogFacility().warning().write("malformed message: unknown type <" + type + ">\n" + request);
                }
            } else {
                GlobalSystem.getLogFacility().warning().write("malformed message: empty body\n" + request);
            }
        }
    }


    /**
     * Splits each remaining line into name, implementation info and an optional old value, and
     * unescapes the last two with SpaceTransformer_. If the implementation info unescapes to null,
     * the binding is removed from the mirror; otherwise it is stored. Lines with fewer than two
     * parts are logged and skipped. The listener receives the old value carried in the message,
     * not the one held in the mirror.
     */
    void processRest(Iterator<String> e, Map<String, String> servants, ICommunicationOutput link, Message request) {
        while(e.hasNext()) {
            String line = e.next();
            List<String> triplet = SplitUnite_.split(line, new ArrayList<String>(3));

            if(triplet.size() < 2) {
                GlobalSystem.getLogFacility().warning().write("malformed message: line <" + line + ">\n" + request);
            } else {
                String name = triplet.get(0);
                String implInfo = SpaceTransformer_.reverse(triplet.get(1));
                String oldValue = (triplet.size() >= 3) ? SpaceTransformer_.reverse(triplet.get(2)) : null;

                if(null != implInfo) {
                    servants.put(name, implInfo);
                } else {
                    servants.remove(name);
                }

                listener.remoteBindingChanged(link, name, oldValue, implInfo);
            }
        }
    }

    /**
     * Adds this link's mirrored names to the caller's collection and returns it; for an unknown
     * link the collection is returned unchanged.
     */
    public synchronized <C extends Collection<String>> C getAllRemoteRegisteredServantNames(ICommunicationOutput link, C names) {
        RemoteRegistryMirror mirror = mirrors.get(link);

        if(null != mirror) {
            Map<String, String> servants = mirror.servants_;

            if(null != servants) {
                names.addAll(servants.keySet());
            }
        }

        return names;
    }

    /**
     * The lock covers only taking the link snapshot and updating the names, so sends to slow links
     * do not block performNormal or link. For example, with names {A, B}, adding [B, C] yields [C]
     * and sends "add C". A failed send is logged and the remaining links still receive the
     * message.
     */
    private Collection<String> applyNames(Collection<String> names, boolean add) {
        Collection<String> effective = null;
        ICommunicationLink [] linksSnapshot;

        synchronized(this) {
            linksSnapshot = snapshotLinks();
            effective = updateNames(names, add);
        }

        if(!effective.isEmpty()) {
            Message msg = new Message(registryName, presenterName)
                .add(add ? "add" : "remove")
                .addAll(effective);


            for(ICommunicationLink link : linksSnapshot) {
                try {
                    link.send(msg);
                } catch (IOException e1) {
                    GlobalSystem.getLogFacility().error().write(e1);
                }
            }
        }

        return effective;
    }

    public Collection<String> addNames(Collection<String> newNames) {
        return applyNames(newNames, true);
    }

    public Collection<String> removeNames(Collection<String> oldNames) {
        return applyNames(oldNames, false);
    }

    /**
     * Returns the snapshot taken before removal rather than the effective list that applyNames
     * computes.
     */
    public Collection<String> removeAllNames() {
        Collection<String> all = getAllNames();
        applyNames(all, false);

        return all;
    }


    public Collection<String> getAllNames() {
        return Arrays.asList(snapshotNames());
    }

    /**
     * Returns only the names whose presence changed, so a name that appears twice in the input is
     * counted once.
     */
    private synchronized Collection<String> updateNames(Iterable<String> names, boolean add) {
        List<String> effective = new ArrayList<String>();

        for(String name : names) {
            if(add ? this.names.add(name) : this.names.remove(name)) {
                    effective.add(name);
                }
        }

        return effective;
    }

    private synchronized String [] snapshotNames() {
        return names.toArray(new String[names.size()]);
    }

    private synchronized ICommunicationLink [] snapshotLinks() {
        return mirrors.keySet().toArray(new ICommunicationLink[mirrors.size()]);
    }

    /**
     * modCount_ holds the last registry counter applied, and servants_ maps each servant name to
     * its implementation info in arrival order.
     */
    static class RemoteRegistryMirror {
        String modCount_ = null;
        Map<String, String> servants_ = new LinkedHashMap<String, String>();
    }
}
