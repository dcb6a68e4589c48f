/*
 * Binds a command string and task name to a Scheduler that receives this object as its listener,
 * and on each onEvent passes the command to the subclass's executeCommand. Both constructors end
 * in the four-argument one; the config-provider path first reads the name, command, scheduler
 * settings and start delay from the provider. start and stop drive that Scheduler under this
 * object's lock.
 */
package com.zalrizo.appadmin.schedule;

import com.zalrizo.appadmin.schedule.configprovider.IScheduledCommandConfigProvider;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.Schedule;
import com.zalrizo.util.Scheduler;

public abstract class ScheduledCommand implements IEventListener {
	public ScheduledCommand(IScheduledCommandConfigProvider configInfo_) {
		this(	configInfo_.getTaskName(), 
				configInfo_.getCommand(), 
				new Schedule(configInfo_.getSchedulercofigProvider()),
				configInfo_.getSchedulercofigProvider().getStartDelay());
	}

	public ScheduledCommand(String taskName, String command, Schedule schedule, long startDelay) {
		command_ = command;
		taskName_ = taskName;
		scheduler_ = new Scheduler(this, schedule, startDelay);
	}
	
	public void save(IScheduledCommandConfigProvider saveTo) {
	}
	
	public synchronized void start() {
		GlobalSystem.getLogFacility().debug().write("Starting scheduled command " + taskName_);

		scheduler_.start();
	}
	
	public synchronized void stop() {
		scheduler_.stop();
	}
	
	/**
	 * A null command turns every trigger into a no-op, and the string returned by executeCommand
	 * is discarded here.
	 */
	public void onEvent(Object trigger) {
		if (command_ != null) {
			executeCommand(command_);
		}
	}

	protected abstract String executeCommand(String command);

	public String getTaskName() {return taskName_;}
	public String getCommand() {return command_;}
	public Schedule getSchedule() {return scheduler_.getSchedule();}
	public long getStartDelay() {return scheduler_.getStartDelay();}
	
	private Scheduler scheduler_ = null;
	private String command_ = null;
	private String taskName_ = null;
}
