/*
 * Serves one accepted socket on its own thread. It tunes the socket, runs any handshake, wraps it
 * in a stack of link decorators and then reads messages for the servant until the reader returns.
 * start hands the socket to the new thread, which from then on must close it. closeSocket both
 * closes the socket and returns the slot to the connection limiter, and every exit path ends in
 * it.
 */
package com.zalrizo.net.broker;

import com.zalrizo.net.broker.link.AsyncWriteCommunicationLink;
import com.zalrizo.net.broker.link.ClientPropertyAwareCommunicationLink;
import com.zalrizo.net.broker.link.CountingCommunicationLink;
import com.zalrizo.net.broker.link.ICommunicationLink;
import com.zalrizo.net.broker.link.LoggingCommunicationLink;
import com.zalrizo.net.broker.link.PingingCommunicationLink;
import com.zalrizo.net.broker.link.SocketCommunicationLink;
import com.zalrizo.net.broker.link.StatisticsAggregator;
import com.zalrizo.net.broker.link.TimedWriteCommunicationLink;
import com.zalrizo.net.broker.link.stat.IStatisticsProvider;
import com.zalrizo.net.broker.link.stat.LinkMetric;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ServerReaderThread extends Thread {
	private final Socket socket;

	private final String name;

	private final XMLData config;

	private final IServant servant;

	private final Collection<IStatisticsProvider> statsProviders;

	private final ConnectionLimiter limiter;

	public ServerReaderThread(Socket socket, String name, XMLData config,
			IServant servant, Collection<IStatisticsProvider> stats,
			ConnectionLimiter limiter) {
		// Temporary thread name derived from the socket.
		super("pre:" + SocketCommunicationLink.toName(socket));

		this.socket = socket;
		this.name = name;
		this.config = config;
		this.servant = servant;
		this.statsProviders = stats;
		this.limiter = limiter;
	}

	public static void start(Socket socket, String name, XMLData config,
			IServant servant, Collection<IStatisticsProvider> stats,
			ConnectionLimiter limiter) throws IOException {
		Socket tmp = socket;
		// If construction or Thread.start throws, the finally block closes the socket and releases
		// the limiter slot; once tmp is cleared it does neither.
		try {
			new ServerReaderThread(socket, name, config, servant, stats,
					limiter).start();

			// the started thread now owns the socket
			tmp = null;
		} finally {
			if (tmp != null)
				closeSocket(tmp, name, limiter);
		}
	}

	public void run() {
		try {
			try {
				SocketFactoryManager.setAcceptedSocketParameters(this.socket,
						this.config);
				SocketFactoryManager.startHandshakeIfNecessary(this.socket,
						this.config);

				// A null statistics collection turns off both counting layers and the aggregator.
				boolean stats = this.statsProviders != null;
				// Collects up to three per-layer providers: the socket link and the two counters.
				List providers = new ArrayList(3);

				// Layers wrap from the socket outward: timed write, logging, pinging, an optional
				// sent/received counter, asynchronous writing, then an optional enqueue/dequeue
				// counter outside the async writer.
				ICommunicationLink link = gather(new SocketCommunicationLink(
						this.socket, this.config, stats), providers);

				link = TimedWriteCommunicationLink.getFactory().newInstance(
						this.config, link);

				link = LoggingCommunicationLink
						.newInstance(this.config, link);

				link = PingingCommunicationLink.getFactory().newInstance(
						this.config, link);

				if (stats) {
					link = gather(new CountingCommunicationLink(link,
							LinkMetric.MESSAGES_SENT, LinkMetric.MESSAGES_RCVD),
							providers);
				}

				link = AsyncWriteCommunicationLink.newInstance(this.config,
						link);

				if (stats) {
					link = gather(new CountingCommunicationLink(link,
							LinkMetric.MESSAGES_ENQU, LinkMetric.MESSAGES_DEQU),
							providers);
				}

				if (stats) {
					// Only the aggregator over the per-layer providers is published to the shared
					// statistics collection.
					link = gather(
							new StatisticsAggregator(link, providers),
							this.statsProviders);
				}

				ClientPropertyAwareCommunicationLink clientLink = new ClientPropertyAwareCommunicationLink(link);

				// Runs the reader on this thread, so the finally below closes the socket only
				// after reading ends.
				new ReaderRunnable(clientLink, this.servant, 0L).run();
			} finally {
				closeSocket(this.socket, this.name, this.limiter);
			}
		} catch (IOException e) {
			// I/O failures are logged at debug level; any other throwable is logged at error
			// level.
			GlobalSystem.getLogFacility().debug()
					.write(e.toString());
		} catch (Throwable t) {
			GlobalSystem.getLogFacility().error().write(t);
		}
	}

	static void closeSocket(Socket tmp, String name, ConnectionLimiter limiter)
			throws IOException {
		try {
			GlobalSystem.getLogFacility().info().write(name, "leave");

			tmp.close();
		} finally {
			// Release runs even if close throws, so a failing close does not keep a connection
			// slot taken.
			int remains = limiter.release();
			GlobalSystem.getLogFacility()
					.info()
					.write("limiter.release", "remains " + remains
							+ " connections");
		}
	}

	<T extends ICommunicationLink & IStatisticsProvider> T gather(T link,
			Collection<? super IStatisticsProvider> providers) {
		// Registers the link as a provider and returns it unchanged so wrapping can be chained.
		providers.add(link);
		return link;
	}
}
