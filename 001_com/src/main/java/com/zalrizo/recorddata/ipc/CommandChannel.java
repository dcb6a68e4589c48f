/*
 * Accepts TCP connections and turns incoming bytes into text commands, one per LF-terminated line.
 * Each non-empty trimmed line is passed to the listener. The constructor builds the server from
 * the "server." sub-properties with this object as its new-channel listener. Each accepted channel
 * then gets this object as its data listener.
 */
package com.zalrizo.recorddata.ipc;

import com.zalrizo.app.App;
import com.zalrizo.app.service.IService;
import com.zalrizo.ipc.channels.IChannelServerListener;
import com.zalrizo.ipc.channels.IPCChannel;
import com.zalrizo.ipc.channels.IPCChannelListener;
import com.zalrizo.nio.channels.tcp.TcpServer;
import com.zalrizo.properties.Properties;
import com.zalrizo.properties.SubProperties;
import com.zalrizo.util.GlobalSystem;

import java.nio.ByteBuffer;

public class CommandChannel implements IChannelServerListener, IPCChannelListener {
	private final String name;
	private final IListener listener;

	public CommandChannel(Properties properties, IListener listener) throws Exception {
		this.name = properties.getString("name", "CommandChannel");
		this.listener = listener;
		// The server is not kept in a field; creating it is all the constructor needs to accept
		// connections.
		TcpServer server = new TcpServer(SubProperties.create(properties, "server."),this);
		GlobalSystem.getLogFacility().info().write(name + " Server", "listening " + server);
	}

	@Override
	public void onNewChannel(IPCChannel channel) {
		GlobalSystem.getLogFacility().info().write(name, "new command connection " + channel.toString());
		channel.setListener(this);
	}

	@Override
	public void onConnected(IPCChannel channel) {
	}

	@Override
	public void onData(IPCChannel channel, ByteBuffer data) {
		// Each LF ends one command, read from the start of the line up to the LF. Position is left
		// on the LF, and the loop's i++ steps past it. For "ab\ncd", "ab" is dispatched, position
		// becomes 2, and "cd" stays unconsumed because it has no LF.
		for(int i=data.position(); i<data.limit(); i++) {
			int s=i;
			while(i<data.limit() && data.get(i)!=0x0A) {
				++i;
			}
			if(i<data.limit() && data.get(i)==0x0A) { // LF found
				// Needs an array-backed buffer. The bytes are decoded with the platform default
				// charset.
				String text=new String(data.array(),s,i-s).trim();
				if(text.length() > 0) {
					listener.doCommand(text);
				}
				data.position(i);
			}
		}
	}

	@Override
	public void onClosed(IPCChannel channel) {
		// Detaches the listener so a closed channel delivers nothing more.
		channel.setListener(null);
		GlobalSystem.getLogFacility().info().write(name + "::CommandConnection#" + channel.getId(), "lost");
	}

	public static interface IListener {
		void doCommand(String cmd);
	}

	/**
	 * Sample service that logs every command it receives.
	 */
	public static class Test implements IService, IListener {
		public Test(Properties properties) throws Exception {
			new CommandChannel(properties, this);
		}

		@Override
		public void doCommand(String cmd) {
			GlobalSystem.getLogFacility().info().write("==doCommand|" + cmd + "|");
		}
	}

	public static void main(String[] args) throws Exception {
		// Without an argument, a fixed properties path is used.
		App.main(args.length > 0 ? args[0] : "/home/devuser/IR/TMStrunk/src/inforeach/infra/src/com/zalrizo/recorddata/ipc/CommandChannel.properties");
	}
}
