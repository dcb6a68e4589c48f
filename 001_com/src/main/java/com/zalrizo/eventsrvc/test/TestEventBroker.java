/*
 * Runs an interactive console that drives one or more ESEventBroker instances from typed commands.
 * main parses the options, builds the brokers from XML boot data and registers five command
 * handlers with the global command interpreter. Each handler reads its arguments with the topic
 * first and an optional broker name last. With a broker name given at startup the object holds a
 * single broker and ignores any broker name typed in a command; without one it maps every
 * configured broker by name. Events received on subscriptions come back to onEvent, which logs
 * them.
 */
package com.zalrizo.eventsrvc.test;

import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.eventsrvc.ESDefaultSubscriber;
import com.zalrizo.eventsrvc.ESEventBroker;
import com.zalrizo.eventsrvc.ESException;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.IESEventBroker;
import com.zalrizo.eventsrvc.IESEventListener;
import com.zalrizo.eventsrvc.IESPublisher;
import com.zalrizo.eventsrvc.IESSubscriber;
import com.zalrizo.eventsrvc.event.ESEvent;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.CmdInterpreter;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;

import java.io.Writer;
import java.util.HashMap;

import javax.jms.JMSException;

public class TestEventBroker implements IESEventListener, IESPublisher{
	/**
	 * Set only in single-broker mode and null when brokersByName is in use; every handler picks
	 * its broker by testing this field for null.
	 */
	private final ESEventBroker eventBroker;
	/**
	 * Set only in multi-broker mode, keyed by each broker's own name; null in single-broker mode.
	 */
	private final HashMap<String, IESEventBroker> brokersByName;
	/**
	 * Holds the subscribers created by the subscribe command, keyed by the broker name typed with
	 * it, or by brokerName for a one-argument subscribe. Unsubscribe looks them up under the same
	 * key, and a second subscribe under one key replaces the stored subscriber.
	 */
	private final HashMap<String, IESSubscriber> subscribersByName =
		new HashMap<String, IESSubscriber>(10);
	/**
	 * This actually points to the corresponding string value from the command
	 * line which was used to get at the broker reference.
	 */
	private static String brokerName;


	public TestEventBroker(final String brokerName, final XMLData data) {
		// Picks the EventBroker element whose name attribute equals brokerName; if none matches,
		// the whole document is taken as that broker's boot data.
		XMLData bootData = data.getDocumentPart(
			new XMLDataPathElement(
				"EventBroker",
				"name",
				brokerName));
		if (bootData == null) {
			bootData = data;
		}
		this.eventBroker = new ESEventBroker(bootData);
		this.brokersByName = null;
	}


	public TestEventBroker(final XMLData bootData) {
		this.eventBroker = null;
		// Builds one broker per EventBroker element, keyed by getName(), so two elements giving
		// the same name leave only the later broker in the map.
		final ISizedIterator brokerIter =
			bootData.getDocumentPartsByTagName(
				"EventBroker");
		this.brokersByName = new HashMap<String, IESEventBroker>(
			brokerIter.size());
		ESEventBroker broker;
		while (brokerIter.hasNext()) {
			broker = new ESEventBroker((XMLData)brokerIter.next());
			this.brokersByName.put(broker.getName(), broker);
		}
	}


	/**
	 * @see IESPublisher#getPublisherId
	 */
	public int getPublisherId() {
		return 0;
	}


	/**
	 * @see IESPublisher#getQueueSize
	 */
	public int getQueueSize() {
		return 0;
	}


	/**
	 * Receives events on any topic subscribed through the s command, because each new subscriber
	 * gets this object as its listener; the event goes to the info log and true is returned.
	 */
	public final boolean onEvent(final ESEventBase event) throws ESException {
		EventService.getLogFacility().info().write(event);
		return true;
	}


	public void notify(final ESEventBase event) {
	}


	public final String getName() {
		return "TestEventBroker";
	}

	/**
	 * Main routine.
	 */
	public static void main(String argv[]) {
		try {
			// Directory and socket-factory setup come before any broker is built; the socket
			// factory gets an empty configuration.
			DirectorySystem.initializeDefault();
			SocketFactoryManager.initialize(XMLData.EMPTY_DOCUMENT);
			final CmdArgParser parser = new CmdArgParser(argv);
			final HashMap<String, int[]> validOptions =
				new HashMap<String, int[]>(5, 1F);
			validOptions.put("name",
				new int[] {1, 0});
			validOptions.put("bootstrapDataFile",
				new int[] {1, 1});
			validOptions.put("h",
				new int[] {0, 0});
			parser.setValidOptionMetaData(validOptions);
			// Prints the usage line and returns on bad options or when -h is given.
			if (!parser.isValid() || parser.isOptionSet("h")) {
				System.out.println("Usage: vbj " +
					CmdArgParser.generateValidSyntax(validOptions));
				return;
			}
			// Kept in the static field so that the one-argument subscribe and unsubscribe commands
			// can key their subscriber by it; leaving out -name leaves it null and selects
			// multi-broker mode.
			TestEventBroker.brokerName = parser.getOptionValue("name", null);
			final XMLData bootData = new XMLData(
				parser.getOptionValue("bootstrapDataFile"));
			TestEventBroker evtBroker;
			if (TestEventBroker.brokerName == null) {
				evtBroker = new TestEventBroker(bootData);
			} else {
				evtBroker = new TestEventBroker(TestEventBroker.brokerName,
					bootData);
			}
			final CmdInterpreter interp = GlobalSystem.getCmdInterpreter();
			interp.registerCmdHandler("a",
				evtBroker.getAdvertiseCmdHandler(),
				"a [topic] [event broker]");
			interp.registerCmdHandler("ua",
				evtBroker.getUnadvertiseCmdHandler(),
				"ua [topic] [event broker]");
			interp.registerCmdHandler("s",
				evtBroker.getSubscribeCmdHandler(),
				"s [topic] [event broker]");
			interp.registerCmdHandler("us",
				evtBroker.getUnsubscribeCmdHandler(),
				"us [topic] [event broker]");
			interp.registerCmdHandler("p",
				evtBroker.getPublishCmdHandler(),
				"p [topic] [msg] [event broker]");
			System.out.println(interp.getHelp());
			interp.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	ICmdHandler getSubscribeCmdHandler() {
		return new SubscribeCmdHandler(this);
	}


	ICmdHandler getUnsubscribeCmdHandler() {
		return new UnsubscribeCmdHandler();
	}
	

	ICmdHandler getAdvertiseCmdHandler() {
		return new AdvertiseCmdHandler(this);
	}


	ICmdHandler getUnadvertiseCmdHandler() {
		return new UnadvertiseCmdHandler(this);
	}


	ICmdHandler getPublishCmdHandler() {
		return new PublishCmdHandler(this);
	}


	/**
	 * Handler class for the "advertise" command.
	 */
	private class AdvertiseCmdHandler implements ICmdHandler {
		private final IESPublisher publisher;


		public AdvertiseCmdHandler(final IESPublisher pub) {
			this.publisher = pub;
		}


		public int commandEntered(final Writer writer,
			final String opt, final String[] p) {
			// Arguments are a topic, then an optional broker name. With one argument the single
			// broker is used directly; with two, the broker is chosen by name in multi-broker
			// mode, and the name is ignored in single-broker mode; with three or more nothing is
			// done. Errors go to the console, and 0 is returned on every path.
			if (p.length < 1) {
				UtilityFunctions.writeln(writer, "ERROR: advertise requires " +
					"a topic");
			} else if (p.length < 2){
				TestEventBroker.this.eventBroker.advertise(this.publisher,
					EventService.getTopic(p[0]));
			} else if (p.length < 3) {
				final IESEventBroker evtBkr =
					TestEventBroker.this.eventBroker != null ?
					TestEventBroker.this.eventBroker :
					TestEventBroker.this.brokersByName.get(p[1]);
				evtBkr.advertise(this.publisher,  EventService.getTopic(p[0]));
			}
			return 0;
		}
	}


	/**
	 * Handler class for the "unadvertise" command.
	 */
	private class UnadvertiseCmdHandler
		implements ICmdHandler {

		private final IESPublisher publisher;


		public UnadvertiseCmdHandler(final IESPublisher pub) {
			this.publisher = pub;
		}


		public int commandEntered(final Writer writer,
			final String opt, final String[] p) {
			// Follows the same argument rules as advertise, removing this publisher's
			// advertisement for the topic.
			if (p.length < 1) {
				UtilityFunctions.writeln(writer, "ERROR: unadvertise " +
					"requires a topic");
			} else if (p.length < 2){
				TestEventBroker.this.eventBroker.unadvertise(this.publisher,
					EventService.getTopic(p[0]));
			} else if (p.length < 3) {
				final IESEventBroker evtBkr =
					TestEventBroker.this.eventBroker != null ?
					TestEventBroker.this.eventBroker :
					TestEventBroker.this.brokersByName.get(p[1]);
				evtBkr.unadvertise(this.publisher,
					EventService.getTopic(p[0]));
			}
			return 0;
		}
	}


	/**
	 * Handler class for the "subscribe" command.
	 */
	private class SubscribeCmdHandler
		implements ICmdHandler {

		private final IESEventListener listener;


		public SubscribeCmdHandler(final IESEventListener listener) {
			this.listener = listener;
		}

		public int commandEntered(final Writer writer,
			final String opt, final String[] p) {
			if (p.length < 1) {
				UtilityFunctions.writeln(writer, "ERROR: subscribe " +
					"requires a topic");
			} else if (p.length < 2) {
				// The one-argument form keys the new subscriber by brokerName and subscribes it on
				// the single broker. The listener is attached before subscribing, so events that
				// arrive right after subscribe already reach onEvent.
				final ESDefaultSubscriber sub = new ESDefaultSubscriber(
					TestEventBroker.brokerName, TestEventBroker.this.eventBroker, null);
				TestEventBroker.this.subscribersByName.put(
					TestEventBroker.brokerName, sub);
				sub.setEventListener(this.listener);
				TestEventBroker.this.eventBroker.subscribe(sub,
					EventService.getTopic(p[0]));
			} else if (p.length < 3) {
				final IESEventBroker evtBkr =
					TestEventBroker.this.eventBroker != null ?
					TestEventBroker.this.eventBroker :
					TestEventBroker.this.brokersByName.get(p[1]);
				// The typed broker name serves both as the subscriber's name and as its key in
				// subscribersByName.
				final ESDefaultSubscriber sub = new ESDefaultSubscriber(p[1], evtBkr, null);
				TestEventBroker.this.subscribersByName.put(p[1], sub);
				sub.setEventListener(this.listener);
				evtBkr.subscribe(sub, EventService.getTopic(p[0]));
			}
			return 0;
		}
	}


	/**
	 * Handler class for the "unsubscribe" command.
	 */
	private class UnsubscribeCmdHandler implements ICmdHandler {
		public int commandEntered(final Writer writer, final String opt,
			final String[] p) {
			if (p.length < 1) {
				UtilityFunctions.writeln(writer, "ERROR: unsubscribe " +
					"requires a topic");
			} else if (p.length < 2) {
				// Looks up the subscriber stored by a one-argument subscribe; if none was stored,
				// get returns null and that null is passed on to unsubscribe.
				final IESSubscriber sub =
					TestEventBroker.this.subscribersByName.get(
						TestEventBroker.brokerName);
				TestEventBroker.this.eventBroker.unsubscribe(sub,
					EventService.getTopic(p[0]));
			} else if (p.length < 3) {
				final IESEventBroker eventB =
					TestEventBroker.this.eventBroker != null ?
					TestEventBroker.this.eventBroker :
					TestEventBroker.this.brokersByName.get(p[1]);
				eventB.unsubscribe(
					TestEventBroker.this.subscribersByName.get(p[1]),
					EventService.getTopic(p[0]));
			}
			return 0;
		}
	}


	/**
	 * Handler class for the "publish" command.
	 */
	private class PublishCmdHandler
		implements ICmdHandler {

		private final IESPublisher publisher;


		public PublishCmdHandler(final TestEventBroker evtBkr) {
			this.publisher = evtBkr;
		}


		public int commandEntered(final Writer writer, final String opt,
			final String[] p) {
			// The argument count decides what the second argument means. "p news b1" publishes on
			// broker b1 with no message, while "p news hello b1" sets the msg property to hello
			// and publishes on b1. Four or more arguments publish nothing.
			if (p.length < 1) {
				UtilityFunctions.writeln(writer, "ERROR: publish requires " +
					"a topic");
			} else if (p.length < 2) {
				// The event is built from the topic argument alone and carries no msg property.
				final ESEvent event = new ESEvent(p[0]);
				TestEventBroker.this.eventBroker.publish(this.publisher,
					event);
			} else if (p.length < 3) {
				final ESEvent event = new ESEvent(p[0]);
				final IESEventBroker evtBkr =
					TestEventBroker.this.eventBroker != null ?
					TestEventBroker.this.eventBroker :
					TestEventBroker.this.brokersByName.get(p[1]);
				evtBkr.publish(this.publisher, event);
			} else if (p.length < 4) {
				final ESEvent event = new ESEvent(p[0]);
				try {
					// setStringProperty declares JMSException, which is rethrown unchecked so that
					// commandEntered keeps its signature.
					event.setStringProperty("msg", p[1]);
				} catch (JMSException e) {
					throw new IllegalStateException(e);
				}
				final IESEventBroker evtBkr =
					TestEventBroker.this.eventBroker != null ?
					TestEventBroker.this.eventBroker :
					TestEventBroker.this.brokersByName.get(p[2]);
				evtBkr.publish(this.publisher, event);
			}
			return 0;
		}
	}	
}
