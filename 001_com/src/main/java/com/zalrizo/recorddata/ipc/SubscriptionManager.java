/*
 * Serves instrument subscriptions over one or more TCP servers, one for each name in the "servers"
 * property. Each accepted connection becomes a SubscriberConnection that sends subscribe or
 * unsubscribe requests, as text lines or as framed messages. Subscribers are tracked per
 * instrument, plus a wildcard set. The engine is asked to subscribe an instrument when its first
 * subscriber arrives and to unsubscribe when its last one leaves. The engine pushes data back
 * through sendUpdateToConnections and sendSnapshot. Servers configured with the same formatter
 * class share one formatter instance, and updateSequence makes that instance format each update
 * once.
 */
package com.zalrizo.recorddata.ipc;

import com.zalrizo.app.App;
import com.zalrizo.app.service.IService;
import com.zalrizo.bytes.ByteSlice;
import com.zalrizo.bytes.ByteSliceFactory;
import com.zalrizo.collections.map.Object2ObjectMap;
import com.zalrizo.collections.set.ObjectSet;
import com.zalrizo.ipc.channels.IChannelServerListener;
import com.zalrizo.ipc.channels.IPCChannel;
import com.zalrizo.ipc.channels.IPCChannelListener;
import com.zalrizo.ipc.formatter.Formatter;
import com.zalrizo.marketdata.ipc.MDSubscribeMessage;
import com.zalrizo.marketdata.ipc.MDUnsubscribeMessage;
import com.zalrizo.messages.IMessageListener;
import com.zalrizo.messages.MessageProcessor;
import com.zalrizo.nio.channels.tcp.TcpServer;
import com.zalrizo.properties.Properties;
import com.zalrizo.properties.SubProperties;
import com.zalrizo.util.GlobalSystem;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SubscriptionManager<T> {
	/**
	 * These decoders and the instrument buffer are reused for every framed request instead of
	 * being created per message.
	 */
	private final MDSubscribeMessage subscribeMessage = new MDSubscribeMessage();
	private final MDUnsubscribeMessage unsubscribeMessage = new MDUnsubscribeMessage();
	private final ByteSlice instrumentBuffer = ByteSliceFactory.newEmpty();

	private final String name;
	private final ObjectSet<SubscriberConnection> subscribers, wildcardSubscribers;
	private final Object2ObjectMap<String, ObjectSet<SubscriberConnection>> subscribersByInstrument;
	/**
	 * Holds one instance per formatter class, added to by each Server constructor. It must exist
	 * before the servers are built.
	 */
	private Formatter<T>[] formatters;
	/**
	 * Instruments the engine currently has a subscription for.
	 */
	private final ObjectSet<String> subscribedInstruments;
	/**
	 * Bumped for every update and snapshot. A formatter whose update id matches it already holds
	 * the current update in its buffer.
	 */
	private int updateSequence;
	
	private final ISubscriptionEngine engine;

	public SubscriptionManager(Properties properties, ISubscriptionEngine engine) throws Exception {
		name = properties.getString("name", "SubscriptionManager");
		this.engine = engine;
		
		subscribedInstruments = new ObjectSet<String>(100);
		subscribers = new ObjectSet<SubscriptionManager<T>.SubscriberConnection>(8);
		wildcardSubscribers = new ObjectSet<SubscriptionManager<T>.SubscriberConnection>(2);
		subscribersByInstrument = new Object2ObjectMap<String, ObjectSet<SubscriptionManager<T>.SubscriberConnection>>(100);
		formatters = new Formatter[0];

		// Each server name selects its settings under the "name." prefix, e.g. "a.server.*" for a
		// server named "a".
		for(String serverName: properties.getStringList("servers")) {
			new Server(SubProperties.create(properties, serverName + "."));
		}
	}

	private void addSubscriber(IPCChannel channel, boolean ascii, Formatter<T> formatter) {
		GlobalSystem.getLogFacility().info().write(name, "new subscriber connection " + channel.toString());
		// The server's ASCII flag becomes the raw flag: true means text lines, false means framed
		// messages.
		SubscriberConnection subscriber = new SubscriberConnection(formatter, ascii, channel);
		subscribers.intern(subscriber);
		GlobalSystem.getLogFacility().info().write(name, "now " + subscribers.size() + " subscribers");
	}

	private void removeSubscriber(SubscriberConnection subscriber) {
		GlobalSystem.getLogFacility().info().write(subscriber, "lost");
		subscribers.remove(subscriber);
		wildcardSubscribers.remove(subscriber);

		// The subscriber is removed from every instrument set, and emptied sets release the engine
		// subscription. The empty set itself stays in the map and is reused by a later subscribe.
		for(int entry = subscribersByInstrument.firstEntry(); entry != -1; entry = subscribersByInstrument.nextEntry()) {
			ObjectSet<SubscriberConnection> inSubs = subscribersByInstrument.getValue(entry);
			inSubs.remove(subscriber);
			releaseIfUnused(inSubs, subscribersByInstrument.getKey(entry));
		}
		GlobalSystem.getLogFacility().info().write(name, "now " + subscribers.size() + " subscribers");
	}

	private void processInput(SubscriberConnection subscriber, ByteBuffer data) {
		for(int i=data.position(); i<data.limit(); i++) {
			int s=i;
			while(i<data.limit() && data.get(i)!=0x0A) {
				++i;
			}
			if(i<data.limit() && data.get(i)==0x0A) { // LF found
				String text=new String(data.array(),s,i-s).trim();
				// A request is a command letter followed by the instrument. For example, "SIBM"
				// subscribes to "IBM", and "S IBM" subscribes to " IBM" because only the whole
				// line is trimmed. Lines of one character or less and other letters are ignored.
				if(text.length() > 1) {
					String instrument = text.substring(1);
					if(text.charAt(0) == 'S') {
						subscribe(subscriber, instrument);
					}
					else if(text.charAt(0) == 'U') {
						unsubscribe(subscriber, instrument);
					}
				}
				// Unlike the command channel, position moves past the LF here.
				data.position(i+1);
			}
		}
	}

	private void handleMessage(SubscriberConnection subscriber, ByteBuffer data) {
		// The first byte of a framed message picks its type; other types are dropped.
		switch(data.get(data.position())) {
		case 'S':
			subscribeMessage.setMessage(data);
			subscribeMessage.getInstrument(instrumentBuffer);
			subscribe(subscriber, instrumentBuffer.toAsciiString());
			break;
		case 'U':
			unsubscribeMessage.setMessage(data);
			unsubscribeMessage.getInstrument(instrumentBuffer);
			unsubscribe(subscriber, instrumentBuffer.toAsciiString());
			break;
		}
	}

	private void subscribe(SubscriberConnection subscriber, String instrument) {
		GlobalSystem.getLogFacility().info().write(subscriber, "SUBSCRIBE" + "|" + instrument + "|");
		// A wildcard subscription only joins the wildcard set. It neither subscribes the engine
		// nor asks for a snapshot.
		if("*".equals(instrument))  {
			wildcardSubscribers.intern(subscriber);
		}
		else {
			int key = subscribersByInstrument.getEntry(instrument);
			ObjectSet<SubscriberConnection> inSubs; 
			if(key == -1) {
				inSubs = new ObjectSet<SubscriberConnection>(2);
				subscribersByInstrument.put(instrument, inSubs);
			}
			else {
				inSubs = subscribersByInstrument.getValue(key);
			}
			inSubs.intern(subscriber);
			ensureEngineSubscribed(instrument);
			// The engine is asked for a snapshot with this subscriber as the target, so the new
			// subscriber gets current data even when the instrument was already subscribed.
			engine.sendSnapshot(instrument, subscriber);
		}
	}

	private void ensureEngineSubscribed(String instrument) {
		// doSubscribe runs once per instrument until releaseIfUnused removes it.
		if(!subscribedInstruments.contains(instrument)) {
			subscribedInstruments.intern(instrument);
			engine.doSubscribe(instrument);
		}
	}

	private void unsubscribe(SubscriberConnection subscriber, String instrument) {
		GlobalSystem.getLogFacility().info().write(subscriber, "UNSUBSCRIBE" + "|" + instrument + "|");
		if("*".equals(instrument))  {
			wildcardSubscribers.remove(subscriber);
		}
		else {
			int key = subscribersByInstrument.getEntry(instrument);
			// Unsubscribing from an instrument with no set is ignored.
			if(key != -1) {
				ObjectSet<SubscriberConnection> inSubs = subscribersByInstrument.getValue(key);
				inSubs.remove(subscriber);
				releaseIfUnused(inSubs, instrument);
			}
		}
	}

	private void releaseIfUnused(ObjectSet<SubscriberConnection> inSubs, String instrument) {
		if(inSubs.size() == 0) {
			if(subscribedInstruments.contains(instrument)) {
				subscribedInstruments.remove(instrument);
				engine.doUnsubscribe(instrument);
			}
		}
	}
	
	public void sendUpdateToConnections(String instrument, T data) {
		// Skips all work while there are no connections at all.
		if(subscribers.size() == 0) return;
		
		// each update gets a new id so that shared formatters are re-formatted once per update
		updateSequence++;
		int key = subscribersByInstrument.getEntry(instrument);
		if(key != -1) {
			ObjectSet<SubscriberConnection> inSubs = subscribersByInstrument.getValue(key);
			sendUpdate(inSubs, instrument, data);  
		}
		// Wildcard subscribers receive every instrument's updates.
		sendUpdate(wildcardSubscribers, instrument, data);  
	}

	private void sendUpdate(ObjectSet<SubscriberConnection> inSubs, String instrument, T data) {
		for(int entry = inSubs.firstEntry(); entry != -1; entry = inSubs.nextEntry()) {
			SubscriberConnection subscriber = inSubs.getKeyByEntry(entry);
			Formatter<T> formatter = subscriber.formatter_;
			// With two servers sharing a formatter and both subscribers on the same instrument,
			// the first formats and stamps the id. The second reuses the buffer already formatted.
			if(formatter.getUpdateId() != updateSequence) {
				formatter.formatUpdate(instrument, data);
				formatter.setUpdateId(updateSequence);
			}
			ByteBuffer bb = formatter.getBuffer();
			bb.flip();
			subscriber.writeMessage(bb);
		}
	}
	
	/**
	 * Sends only to subscribers of that instrument, not to wildcard ones. A null onlyForSubscriber
	 * means all of them; otherwise identity picks one.
	 */
	public void sendSnapshot(String instrument, T data, Object onlyForSubscriber) {
		if(subscribers.size() == 0) return;
		
		int key = subscribersByInstrument.getEntry(instrument);
		if(key != -1) {
			// formatSnapshot overwrites the shared formatter buffer. The bump stops the next
			// update from reusing that buffer as if it held an update.
			updateSequence++;
			ObjectSet<SubscriberConnection> inSubs = subscribersByInstrument.getValue(key);
			for(int entry = inSubs.firstEntry(); entry != -1; entry = inSubs.nextEntry()) {
				SubscriberConnection subscriber = inSubs.getKeyByEntry(entry);
				if(onlyForSubscriber != null && subscriber != onlyForSubscriber) continue;
				Formatter<T> formatter = subscriber.formatter_;
				formatter.formatSnapshot(instrument, data);
				ByteBuffer bb = formatter.getBuffer();
				bb.flip();
				subscriber.writeMessage(bb);
				// Some formatters also need an update message right after the snapshot.
				if(formatter.needUpdateMessageWithSnapshot()) {
					formatter.formatUpdate(instrument, data);
					ByteBuffer bb2 = formatter.getBuffer();
					bb2.flip();
					subscriber.writeMessage(bb2);
				}
			}
		}
	}

	/**
	 * Accepts connections for one configured server. ASCII defaults to true. A formatter already
	 * created for the same exact class is reused; otherwise one is created through its no-argument
	 * constructor and added to formatters.
	 */
	class Server implements IChannelServerListener {
		private boolean ascii;
		Formatter<T> formatter_;
		Server(Properties properties) throws Exception {
			this.ascii = properties.getBool("ASCII", true);
			@SuppressWarnings("unchecked")
			Class<Formatter<T>> formatterClass = (Class)properties.getClazz("formatter");
			for(Formatter<T> formatter: formatters) {
				if(formatter.getClass() == formatterClass) {
					formatter_ = formatter;
					break;
				}
			}
			if(formatter_ == null) {
				formatters = Arrays.copyOf(formatters, formatters.length+1);
				formatter_ = formatterClass.newInstance();
				formatters[formatters.length-1] = formatter_;
			}
			TcpServer server = new TcpServer(SubProperties.create(properties, "server."),this);
			GlobalSystem.getLogFacility().info().write(name + " Server", formatterClass.getSimpleName() + " is instantiated: " + server);
		}

		@Override
		public void onNewChannel(IPCChannel channel) {
			addSubscriber(channel, ascii, formatter_);
		}
	}

	/**
	 * One subscriber connection. In raw mode it receives byte chunks itself through onData.
	 * Otherwise a MessageProcessor frames the input and calls onMessage. writeMessage mirrors this
	 * choice on output.
	 */
	class SubscriberConnection implements IPCChannelListener, IMessageListener {
		private final String name;
		Formatter<T> formatter_;
		private IPCChannel channel;
		private boolean raw;

		SubscriberConnection(Formatter<T> formatter, boolean raw, IPCChannel channel) {
			this.raw = raw;
			this.name = SubscriptionManager.this.name + "::SubscriberConnection#" + channel.getId();
			this.formatter_ = formatter;
			this.channel = channel;
			channel.setListener(this.raw ? this : new MessageProcessor(this));
		}

		@Override
		public void onConnected(IPCChannel channel) {
		}

		@Override
		public void onData(IPCChannel channel, ByteBuffer data) {
			processInput(this, data);
		}

		@Override
		public void onMessage(IPCChannel channel, ByteBuffer bb) {
			handleMessage(this, bb);
		}

		@Override
		public void onClosed(IPCChannel channel) {
			// Detaches before removal so no more input reaches a subscriber that is being dropped.
			this.channel.setListener(null);
			removeSubscriber(this);
		}

		@Override
		public String toString() {
			return name;
		}

		public void writeMessage(ByteBuffer bb) {
			if(raw) {
				channel.write(bb);
			}
			else {
				MessageProcessor.send(bb, channel);
			}
		}
	}

	/**
	 * Callbacks to the data source: start or stop an instrument feed, and produce a snapshot for
	 * one subscriber.
	 */
	public static interface ISubscriptionEngine {
		void doSubscribe(String instrument);
		void doUnsubscribe(String instrument);
		void sendSnapshot(String instrument, Object onlyForSubscriber);
	}

	/**
	 * Sample engine that only logs the calls it receives.
	 */
	public static class Test implements IService, ISubscriptionEngine {
		public Test(Properties properties) throws Exception {
			new SubscriptionManager<Object>(properties, this);
		}

		@Override
		public void doSubscribe(String instrument) {
			GlobalSystem.getLogFacility().info().write("==doSubscribe|" + instrument + "|");
		}

		@Override
		public void doUnsubscribe(String instrument) {
			GlobalSystem.getLogFacility().info().write("==doUnsubscribe|" + instrument + "|");
		}

		@Override
		public void sendSnapshot(String instrument, Object onlyForSubscriber) {
			GlobalSystem.getLogFacility().info().write("==sendSnapshot|" + instrument + "|");
		}
	}

	public static void main(String[] args) throws Exception {
		// Without an argument, a fixed properties path is used.
		App.main(args.length > 0 ? args[0] : "/home/devuser/IR/TMStrunk/src/inforeach/infra/src/com/zalrizo/recorddata/ipc/SubscriptionManager.properties");
	}
}
