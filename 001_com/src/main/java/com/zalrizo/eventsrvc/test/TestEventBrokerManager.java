/*
 * Starts an event broker manager from an XML bootstrap file and then hands control to the global
 * command interpreter. The constructor switches the event service to its testing setup and builds
 * the manager. It then initializes the manager and only after that marks it ready to receive
 * requests.
 */
package com.zalrizo.eventsrvc.test;

import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.eventsrvc.ESEventBrokerManager;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.CmdInterpreter;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;

public class TestEventBrokerManager {
	private ESEventBrokerManager manager;


	public TestEventBrokerManager(final XMLData data) {
		EventService.initializeForTestingOnly();
		this.manager = new ESEventBrokerManager(data);
		// Any failure is logged with its cause and rethrown as IllegalStateException without the
		// original exception attached, so main prints only the new stack trace.
		try {
			this.manager.initialize();
			this.manager.setReadyToReceiveRequests();
		} catch (Exception e) {
			EventService.getLogFacility().error().write(e);
			throw new IllegalStateException(
				"EventBroker manager was unable to inialize.");
		}
	}


	public static void main(String argv[]) {
		try {
			DirectorySystem.initializeDefault();
			SocketFactoryManager.initialize(XMLData.EMPTY_DOCUMENT);
			final CmdArgParser parser = new CmdArgParser(argv);
			final HashMap<String, int[]> validOptions =
				new HashMap<String, int[]>(5, 1F);
			validOptions.put("bootstrapDataFile",
				new int[] {1, 1});
			validOptions.put("h",
				new int[] {0, 0});
			parser.setValidOptionMetaData(validOptions);
			if (!parser.isValid() || parser.isOptionSet("h")) {
				System.out.println("Usage: vbj " +
					CmdArgParser.generateValidSyntax(validOptions));
				return;
			}
			final XMLData bootData = new XMLData(
				parser.getOptionValue("bootstrapDataFile"));
			// The instance is not kept; the interpreter started below runs the session.
			new TestEventBrokerManager(bootData);
			final CmdInterpreter interp = GlobalSystem.getCmdInterpreter();
			System.out.println(interp.getHelp());
			interp.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
