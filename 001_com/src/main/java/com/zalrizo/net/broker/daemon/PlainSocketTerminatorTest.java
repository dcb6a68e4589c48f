/*
 * Manual demo that starts threads on port 1234, each first asking any earlier listener to shut
 * down and then running a printing task under its own terminator, with every log line prefixed by
 * the thread name.
 */
package com.zalrizo.net.broker.daemon;

import java.util.HashMap;
import java.util.Map;

public class PlainSocketTerminatorTest extends Thread
{
	private final int index;

	public static void main(String[] args) throws Exception
	{
		for(int i = 0; i < 2; ++i)
		{
			// Both threads use passcode shutdown0, so the second thread's default request is
			// accepted by the first, which then stops.
			new PlainSocketTerminatorTest("T#" + i,0).start();
			Thread.sleep(3000L);
			System.out.println();
		}
		// Stops the thread still listening, using passcode shutdown0.
		newPlainSocketTerminator(0).terminateForebear(null);
		System.out.println();
		System.out.println();
		for(int i = 0; i < 2; ++i)
		{
			// T#1 sends shutdown1, which T#0 does not hold, so T#0 answers '-' and keeps the port.
			new PlainSocketTerminatorTest("T#" + i, i).start();
			Thread.sleep(3000L);
			System.out.println();
		}
		newPlainSocketTerminator(0).terminateForebear(null);
	}
	
	PlainSocketTerminatorTest(String name, int index) {
		super(name);
		this.index = index;
	}

	@Override
	public void run() {
		PlainSocketTerminator terminator = newPlainSocketTerminator(index);
		IDaemonTask perishable = newTestPerishable();
		terminator.terminateForebear(null);
		DaemonTerminatorUtil.runDaemonTask(terminator, perishable);
	}

	static IDaemonTask newTestPerishable() {
		return new IDaemonTask() {
			@Override
			public void start() {
				System.out.println(Thread.currentThread().getName() + "\t\tstarted");
			}
			@Override
			public void stop() {
				System.out.println(Thread.currentThread().getName() + "\t\tstopped");
			}
		};
	}

	static PlainSocketTerminator newPlainSocketTerminator(int index) {
		Map<String, Integer> passcodes = new HashMap<String, Integer>();
		passcodes.put("shutdown" + index,0);
		return new PlainSocketTerminator(1234,passcodes,1000,1000)
		{
			@Override
			protected void log(Object message) {
				System.out.println(Thread.currentThread().getName() + "\t" + message);
			}
		};
	}
}
