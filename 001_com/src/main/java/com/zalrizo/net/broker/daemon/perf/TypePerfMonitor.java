/*
 * Daemon task that repeatedly runs the typeperf command with the configured counters. Each line of
 * the command's merged stdout and stderr goes to the configured output handler. start launches one
 * Worker thread and stop asks it to shut down. The worker starts a new process each time the
 * previous one's output ends, so sampling continues until shutdown. The Worker's currentProcess
 * and shutdownRequested are guarded by the worker's own monitor because shutdown runs on another
 * thread.
 */
package com.zalrizo.net.broker.daemon.perf;

import com.zalrizo.net.broker.daemon.IDaemonTask;
import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.log.ILogFacility;
import com.zalrizo.util.xml.XMLData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TypePerfMonitor implements IDaemonTask {

	private final ITypePerfOutputHandler outputHandler;
	private final String logFacilityName;
	private final List<String> commandLine;

	private Worker worker;

	public TypePerfMonitor(XMLData config) throws BadConfigFileException {
		this.outputHandler = TypePerfConfigHelper.newTypePerfOutputHandler(config);
		this.logFacilityName = config.getAttributeStringValue("logFacilityName", "");
		String typeperfCommand = config.getAttributeStringValue("typeperf", "typeperf");
		String nSamples = config.getAttributeStringValue("numberOfSamples", "10");
		String sampleInterval = config.getAttributeStringValue("intervalBetweenSamples", "1");
		String[] counters = config.getAttributeArrayValue("performanceCounters", "|");
		// Builds, with the defaults, typeperf -sc 10 -si 1 followed by each counter split from
		// performanceCounters at |; the capacity covers the five fixed entries.
		commandLine = new ArrayList<String>(counters.length + 5);
		commandLine.add(typeperfCommand);
		commandLine.add("-sc"); commandLine.add(nSamples);
		commandLine.add("-si"); commandLine.add(sampleInterval);
		Collections.addAll(commandLine, counters);
	}

	@Override
	public void start() {
		synchronized(this) {
			// A start while a worker exists does nothing; after stop a new Worker is created,
			// since a thread cannot be started twice.
			if(worker == null) {
				Worker worker = new Worker(outputHandler, GlobalSystem.getLogFacility(logFacilityName), commandLine);
				worker.start();
				this.worker = worker;
			}
		}
	}

	@Override
	public void stop() {
		Worker worker;
		synchronized(this) {
			worker = this.worker;
			this.worker = null;
		}
		if(worker != null) {
			// Shutdown is requested outside the lock and does not wait for the thread to end.
			worker.shutdown();
		}
	}

	static class Worker extends Thread {

		private final ITypePerfOutputHandler outputHandler;
		private final ILogFacility logFacility;
		private final List<String> commandLine;

		private Process currentProcess = null;
		private boolean shutdownRequested = false;

		Worker(ITypePerfOutputHandler outputHandler, ILogFacility logFacility, List<String> commandLine) {
			super("TypePerfWorker");
			this.outputHandler = outputHandler;
			this.logFacility = logFacility;
			this.commandLine = commandLine;
		}

		@Override
		public void run()  {
			logFacility.debug().write("starting");
			try {
				while(!isShutdown()) {
					// An IOException from starting the process reaches the outer handler and ends
					// the worker.
					Process process = new ProcessBuilder(commandLine).redirectErrorStream(true).start();
					try {
						setCurrentProcess(process);
						try(BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
							String line;
							// Checking the flag before each read also covers a shutdown that came
							// before setCurrentProcess registered this process, when shutdown
							// found nothing to destroy.
							while(!isShutdown() && ((line = br.readLine()) != null)) {
								try {
									// Handler errors are logged per line, so one bad line does not
									// stop reading.
									outputHandler.handleLine(line);
								}
								catch(Throwable e) {
									logFacility.error().write(e);
								}
							}
						}
					}
					catch(IOException e) {
						logFacility.warning().write(e);
					}
					finally {
						// Ends the process whatever the outcome; the outer loop then starts a
						// fresh one unless shutdown was requested.
						destroyCurrentProcess();
					}
				}
			}
			catch(IOException e) {
				logFacility.error().write(e);
			}
			finally {
				logFacility.debug().write("finished");
			}
		}

		synchronized boolean isShutdown() {
			return shutdownRequested;
		}

		void setCurrentProcess(Process process) {
			destroyCurrentProcessAndSetOther(process);
		}

		synchronized Process replaceCurrentProcess(Process process) {
			Process prev = currentProcess;
			currentProcess = process;
			return prev;
		}

		void destroyCurrentProcess() {
			destroyCurrentProcessAndSetOther(null);
		}

		void destroyCurrentProcessAndSetOther(Process process) {
			Process prev = replaceCurrentProcess(process);
			if(prev != null) {
				prev.destroy();
			}
		}

		public void shutdown() {
			synchronized(this) {
				shutdownRequested = true;
			}
			// Destroying the process ends its output stream, so the blocked readLine in run
			// returns or fails and the loop sees the flag.
			destroyCurrentProcess();
		}
	}
}
