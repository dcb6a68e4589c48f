/*
 * Servant that carries out broker commands. The first body element selects the command, and the
 * remaining elements, or the origin when there are none, are its arguments. Names are bound in the
 * Registry to the Forwarder that LinkRegistry keeps for the sending link. Each subscriber link
 * maps subscriber tokens to the request token given when subscribing. As a registry listener, it
 * builds one "delta" message per batch of binding changes and sends a copy to every stored
 * subscription. Link open and close events bind each forwarder under its own id and remove the
 * link's subscriptions and registrations.
 */
package com.zalrizo.net.broker;

import com.zalrizo.net.broker.link.IClientPropertyAware;
import com.zalrizo.net.broker.link.ICommunicationOutput;
import com.zalrizo.net.broker.link.Message;
import com.zalrizo.net.broker.servant.HelloServant;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.string.SimpleSplitUnite;
import com.zalrizo.util.string.SpecialStringTransformer;
import com.zalrizo.util.string.SplitUniteHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Servant supporting commands specific to broker entity:
 *   registration of names, listing of registrations and connections,
 *   and subscription to registry updates.
 */
public class Registrar
extends NullServant
implements IRegistryChangeListener
{
    /**
     * Encodes forwarder ids before they are joined into list and delta entries.
     */
    public static final SpecialStringTransformer
        SpaceTransformer_ = new SpecialStringTransformer(' ');

    /**
     * Joins lists of fields into one string; used for list entries, connection info and delta
     * entries.
     */
    public static final SplitUniteHelper
        SplitUnite_ = new SplitUniteHelper(new SimpleSplitUnite('|', '!'));

    public static final String
        COMMAND_ADD = "add";

    public static final String
        COMMAND_REMOVE = "remove";

    public static final String
        COMMAND_LIST = "list";

    public static final String
        COMMAND_SUBSCRIBE = "subscribe";

    /**
     * Subscribes specified subscribers to updates and sends them the full
     *   list of current registrations (i.e. initial "recap").
     *   This command is equivalent to "subscribe" command followed by "list" command.
     */
    public static final String
        COMMAND_SUBSCRIBE_AND_LIST = "subscribe&list";

    public static final String
        COMMAND_UNSUBSCRIBE = "unsubscribe";

    public static final String
        COMMAND_LIST_OUR_SUBSCRIBERS = "list-our-subscribers";

    public static final String
        COMMAND_LIST_ALL_SUBSCRIBERS = "list-all-subscribers";

    public static final String
        COMMAND_LIST_CONNECTIONS = "list-connections";

    public static final String
        COMMAND_WHOAMI = "whoami";

    public static final String
        MSGTYPE_SUBSC_RECAP = "recap";

    public static final String
        MSGTYPE_SUBSC_DELTA = "delta";

    /**
     * Type of message listing subscribers.
     */
    public static final String
        MSGTYPE_SUBSC_SUBSC = "subsc";

    /**
     * Maps a subscriber link to its subscriber tokens, each paired with the token later used as
     * the origin of delta messages. Compound updates and iteration also lock on this map.
     */
    private final Map<ICommunicationOutput, Map<String, String>>
        subscriptions;

    private final Registry
        registry;

    private final LinkRegistry
        linkRegistry;

    /**
     * Constructs registrar with referenced registry.
     *
     * @param registry
     * @param forwarders
     */
    public Registrar(Registry registry, LinkRegistry forwarders) {
        this.registry = registry;
        this.linkRegistry = forwarders;
        this.subscriptions = Collections.synchronizedMap(new LinkedHashMap<ICommunicationOutput, Map<String, String>>());
    }

    IServant getForwarder(ICommunicationOutput link) {
        return linkRegistry.add(link);
    }

    @Override
    public void performNormal (ICommunicationOutput link, Message msg) {
        final String
            origin = msg.origin();

        final String
            target = msg.target();

        final List<String>
            body = msg.body();

        final Iterable<String>
            response;

        // An empty body registers the origin name itself, exactly like "add" with no arguments.
        if (body.size() == 0)
        {
            // add-ordinary-symbol mode
            response = doAdd(link, Collections.singletonList(origin));
        }
        else
        {
            // message form: [command arg0 .. argN]
            final String cmd = body.get(0);

            if (COMMAND_ADD.equals(cmd)) {
                response = doAdd(link, args(origin, body));
            } else if (COMMAND_REMOVE.equals(cmd)) {
                response = doRemove(link, args(origin, body));
            } else if (COMMAND_LIST.equals(cmd)) {
                response = doList();
            }
            // SUBSCRIBE command: new subscribers arrives, old received new subscribers' list
            else if (COMMAND_SUBSCRIBE.equals(cmd)) {
                response = doSubscribe(link, args(origin, body), target);
            }
            // UNSUBSCRIBE command: old subscribers disconnects
            else if (COMMAND_UNSUBSCRIBE.equals(cmd)) {
                response = doUnsubscribe(link, args(origin, body));
            }

            else if (COMMAND_LIST_OUR_SUBSCRIBERS.equals(cmd)) {
                response = doListOurSubscribers(link);
            }
            else if (COMMAND_LIST_ALL_SUBSCRIBERS.equals(cmd)) {
                response = doListAllSubscribers();
            }

            else if (COMMAND_LIST_CONNECTIONS.equals(cmd)) {
                response = doListConnections();
            }
            // WHOAMI command: just list link info
            else if (COMMAND_WHOAMI.equals(cmd)) {
                response = doWhoAmI(link);
            }
            else if (COMMAND_SUBSCRIBE_AND_LIST.equals(cmd))
            {
                // Subscribes the targets and sends each of them a copy of the list reply addressed
                // to that target. The caller still gets the usual subscriber list below.
                final List<String>
                    targets = args(origin, body);

                // subscribe listed targets to originator
                response = doSubscribe(link, targets, target);

                final Message
                    theList = msg.makeNormalReply().addAll(doList());

                // make up and send the list to listed
                for (String t : targets) {
                    try {
                        link.send(theList.target(t));
                    } catch (IOException ex) {
                        GlobalSystem.getLogFacility().debug().write(ex);
                    }
                }
            }
            else {
                // An unknown command is answered with a normal reply containing the error text,
                // not with an error message.
                final String
                    theErr = "unknown command: " + "<" + cmd + ">";

                response = Arrays.asList(theErr);
            }
        }

        // Every command gets a reply; a failed send is only logged at debug level.
        try {
            link.send(msg.makeNormalReply().addAll(response));
        } catch (IOException ex) {
            GlobalSystem.getLogFacility().debug().write(ex);
        }
    }


    @Override
    public void link (ICommunicationOutput link, boolean isClose) {
        // On close, the link's subscriptions and its registry bindings are dropped. On open, the
        // link's forwarder is bound under its own id, so the link is addressable by that id.
        if (isClose) {
            subscriptions.remove(link);
            registry.cleanup(link);
        } else {
            // bind forwarder to itself
            final Forwarder
                fwder = linkRegistry.add(link);

            final String keyForSelf = fwder.id();

            registry.put(keyForSelf, fwder);
        }
    }

    /**
     * Perform commands: "add".
     *
     * @param link link continuation
     * @param symbols list of symbols to bind
     *
     * @return list of symbols, each followed by "+" on success or "-" on failure;
     *          never null
     */
    Iterable<String> doAdd (ICommunicationOutput link, List<String> symbols) {

        final int
            nokGuess = symbols.size();

        final List<String>
            msg = new ArrayList<String>(nokGuess);

        final IServant
            fwder = getForwarder(link);

        // Each symbol is reduced with Message.base. Names starting with "@" are always refused. An
        // existing binding is overwritten only when its servant is not bound to a null link; for
        // example, unbound "foo" yields "foo+" if registry.put succeeds, and "@x" yields "@x-".
        for (String s : symbols)
        {
            final String
                base = Message.base(s);

            boolean
                ok = false;

            if (!base.startsWith("@")) {
                final IServant
                    servant = registry.get(base);

                if (servant == null || !servant.isBoundTo(null)) {
                    ok = registry.put(base, fwder);
                }
            }

            msg.add(base + (ok ? "+" : "-"));
        }

        return msg;
    }

    /**
     * Perform commands: "remove".
     *
     * @param link link continuation
     * @param symbols list of symbols to unbind
     *
     * @return list of symbols, each followed by "+" on success or "-" on failure;
     *          never null
     */
    Iterable<String> doRemove (ICommunicationOutput link, List<String> symbols)
    {
        final int
            nokGuess = symbols.size();

        final List<String>
            msg = new ArrayList<String>(nokGuess);

        for (String s : symbols)
        {
            final String
                base = Message.base(s);

            boolean
                ok = false;

            if (!base.startsWith("@")) {
                final IServant
                    servant = registry.get(base);

                // A name is released only if it is bound to this very link and registry.remove
                // also reports success; otherwise the result is "-".
                ok = servant != null && servant.isBoundTo(link) && registry.remove(base, servant);
            }

            msg.add(base + (ok ? "+" : "-"));
        }

        return msg;
    }

    /**
     * Perform commands: "list".
     *
     * @return "recap" marker, registry version and one entry per registration:
     *         symbol and its corresponding forwarder id;
     *         never null
     */
    Iterable<String> doList () {
        final List<String>
            msg = new ArrayList<String>();

        // Layout is "recap", the registry version in base 36, then one entry per name sorted by
        // the TreeMap. For example, version 1295 is written as "zz" (35·36+35), and each entry
        // joins the name and the encoded servant id.
        msg.add(MSGTYPE_SUBSC_RECAP);

        final Map<String, IServant>
            tmp = new TreeMap<String, IServant>();

        final long reg_releaseTime = this.registry.fillMap(tmp);

        msg.add(Long.toString(reg_releaseTime, 36));

        {
            final StringBuilder
                u = new StringBuilder();

            final List<String>
                s = new ArrayList<String>(2);

            for (Map.Entry<String, IServant> e : tmp.entrySet()) {
                msg.add(getEntryInfo(e, u, s));
            }
        }

        return msg;
    }

    /**
     * The builder and list are caller-owned scratch buffers. They are cleared first so one pair
     * can be reused across all entries.
     */
    String getEntryInfo(Map.Entry<String, IServant> e, StringBuilder u, List<String> s) {
        s.clear();
        s.add(e.getKey());
        final IServant servant = e.getValue();
        final String servantId = SpaceTransformer_.forward(id(servant));
        s.add(servantId);
        u.setLength(0);
        return SplitUnite_.unite(s, u).toString();
    }

    /**
     * Servants other than forwarders, such as local ones, are listed as "@".
     */
    String id (IServant s) {
        return s instanceof Forwarder ? ((Forwarder)s).id() : "@";
    }

    /**
     * Perform commands: "subscribe".
     *
     * @param subscrLink link continuation
     * @param args list of target subscription names to bind
     * @param reqToken origin used for update messages sent to the targets
     *
     * @return list of this link's subscribers;
     *         never null
     */
    Iterable<String> doSubscribe (ICommunicationOutput subscrLink, List<String> args, String reqToken)
    {
        // Holding the lock makes the get-or-create, the puts and the emptiness check atomic
        // against endUpdate iterating the map. Subscribing the same target again replaces its
        // request token, and an entry created for an empty argument list is dropped again.
        synchronized (subscriptions) {
            Map<String, String>
                subscrMap = subscriptions.get(subscrLink);

            if (subscrMap == null) {
                subscrMap = new LinkedHashMap<String, String>();
                subscriptions.put(subscrLink, subscrMap);
            }

            // for each target link
            for (String arg : args) {
                // store subscription for direct future messages
                subscrMap.put(arg, reqToken);
            }

            if (subscrMap.isEmpty()) {
                subscriptions.remove(subscrLink);
            }

            return doListOurSubscribers(subscrLink);
        }
    }

    /**
     * Perform commands: "unsubscribe".
     *
     * @param link link continuation
     * @param args list of target subscription names to unbind
     *
     * @return list of this link's remaining subscribers;
     *         never null
     */
    Iterable<String> doUnsubscribe (ICommunicationOutput link, List<String> args)
    {
        // The entry is taken out and put back only if targets remain. Reinserting into the
        // LinkedHashMap moves the link to the end of the iteration order.
        synchronized (subscriptions) {
            final Map<String, String>
                subscrMap = subscriptions.remove(link);

            if (subscrMap != null) {
                for (String s : args) {
                    subscrMap.remove(s);
                }

                if (!subscrMap.isEmpty()) {
                    subscriptions.put(link, subscrMap);
                }
            }

            return doListOurSubscribers(link);
        }
    }

    <C extends Collection<String>> C showSubscribersForLink (ICommunicationOutput link, final Map<String, String> linkSubscrs, C lst)
    {
        if (linkSubscrs != null)
        {
            final Forwarder
                fwder = linkRegistry.add(link);

            for (String targetLink : linkSubscrs.keySet()) {
                // "subsc" subscriber
                lst.add(fwder.id() + "#" + targetLink);
            }
        }

        return lst;
    }

    Iterable<String> doListOurSubscribers (ICommunicationOutput link)
    {
        final Collection<String>
            lst = new ArrayList<String>();

        lst.add(MSGTYPE_SUBSC_SUBSC);

        return showSubscribersForLink(link, subscriptions.get(link), lst);
    }

    Iterable<String> doListAllSubscribers ()
    {
        final Collection<String>
            lst = new ArrayList<String>();

        lst.add(MSGTYPE_SUBSC_SUBSC);

        synchronized (subscriptions) {
            for (Map.Entry<ICommunicationOutput, Map<String, String>> en : subscriptions.entrySet())
            {
                showSubscribersForLink(en.getKey(), en.getValue(), lst);
            }
        }

        return lst;
    }

    /**
     * The fields are the forwarder id, the link's toString, and then the words of the hello body
     * when the link carries a HelloServant client property.
     */
    String getForwarderInfo (Forwarder fwder, StringBuilder u, List<String> s)
    {
        s.clear();
        s.add(fwder.id());
        final ICommunicationOutput link = fwder.link();
        final String linkName = link.toString();
        s.add(linkName);

        if (link instanceof IClientPropertyAware)
        {
            final HelloServant.HelloMessageBody
                hosArgs = ((IClientPropertyAware)link).getClientProperty(HelloServant.CLIENT_PROPERTY_NAME);

            if (hosArgs != null) {
                for (String w : hosArgs.body()) {
                    s.add(w);
                }
            }
        }
        u.setLength(0);
        return SplitUnite_.unite(s, u).toString();
    }

    Iterable<String> doListConnections ()
    {
        final Collection<String>
            msg = new ArrayList<String>();

        final StringBuilder
            u = new StringBuilder();

        final List<String>
            s = new ArrayList<String>(2);


        // One entry per forwarder known to the link registry, with the scratch buffers shared
        // across entries.
        for (Forwarder fwder : linkRegistry.getAllLinks())
        {
            msg.add(getForwarderInfo(fwder, u, s));
        }

        return msg;
    }

    Iterable<String> doWhoAmI (ICommunicationOutput link) {
        final Forwarder
            fwder = linkRegistry.add(link);

        final StringBuilder
            u = new StringBuilder();

        final List<String>
            s = new ArrayList<String>(2);

        final String contents = getForwarderInfo(fwder, u, s);

        return Collections.singleton(contents);
    }

    /**
     * For example, body ["add","a","b"] yields the sublist view ["a","b"], while body ["add"]
     * yields just [origin].
     */
    List<String> args (String origin, List<String> cmd) {
        final List<String>
            lst;

        int argNo = cmd.size();

        if (argNo > 1) {
            lst = cmd.subList(1, argNo);
        }
        else {
            lst = Collections.singletonList(origin);
        }

        return lst;
    }

    /**
     * Starts the delta message with the "delta" marker and the given version in base 36;
     * bindingChanged then appends one encoded entry per change.
     */
    public Message beginUpdate (Registry registry, long newVersion) {
        return new Message("", "")
            .add(MSGTYPE_SUBSC_DELTA).add(Long.toString(newVersion, 36));
    }

    public void endUpdate (Registry registry, Message msg, long newVersion) {
        // Element 3 is replaced by the new version in base 36 joined with that element's previous
        // content.
        final String
            listOfUpdates_notEncoded = msg.get(3);

        msg.set(3, SplitUnite_.unite( Arrays.asList(
            Long.toString(newVersion, 36)
            , listOfUpdates_notEncoded
            )));

        // Each subscription gets the same message retargeted to its subscriber token, with the
        // stored request token as origin. The lock is held during the sends, and a failed send is
        // logged without stopping the others.
        synchronized (subscriptions) {
            for (Map.Entry<ICommunicationOutput, Map<String, String>> en : subscriptions.entrySet())
            {
                // message chain link of subscriber
                final ICommunicationOutput
                    subscrLink = en.getKey();

                final Map<String, String>
                    subscrMap = en.getValue();

                for (Map.Entry<String, String> pair : subscrMap.entrySet())
                {
                    final String
                        subscrToken = pair.getKey()
                      , reqToken = pair.getValue()
                        ;

                    final Message
                        del = msg.target(subscrToken).origin(reqToken);


                    try {
                        subscrLink.send(del);
                    } catch (IOException ex) {
                        GlobalSystem.getLogFacility().error().write(ex);
                    }
                }
            }
        }
    }

    /**
     * Each entry joins the key, the new servant id and the old servant id. A missing servant
     * becomes an empty string, so adding "foo" for forwarder "f1" encodes "foo", "f1" and "".
     */
    public void bindingChanged (Registry registry, Message msg, String key, IServant servantOld, IServant servantNew) {

        final List<String> arg = new ArrayList<String>(3);
        final String encodedKey = key;
        arg.add(encodedKey);
        final String servantNewId = getServantId(servantNew);
        arg.add(servantNewId);
        final String servantOldId = getServantId(servantOld);
        arg.add(servantOldId);

        final String encoded = SplitUnite_.unite(arg);

        msg.add(encoded);
    }


    String getServantId (IServant servant) {
        return servant != null ? SpaceTransformer_.forward(id(servant)) : "";
    }

    @Override
    public void bindingChanged (Registry registry, long oldVersion, long newVersion, Collection<? extends IUpdate> updates) {
        // The delta begins with the old version and endUpdate adds the new one. The finally block
        // still sends whatever entries were collected if an update throws.
        final Message
            msg = beginUpdate(registry, oldVersion);
        try {
            for (IUpdate nfo : updates) {
                bindingChanged(registry, msg, nfo.getName(), nfo.getOldServant(), nfo.getNewServant());
            }
        } finally {
            endUpdate(registry, msg, newVersion);
        }
    }
}
