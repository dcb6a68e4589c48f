/*
 * Runs the message broker as a daemon task: start builds a registry, a link registry and a
 * dispatcher from the XML config, starts the configured listeners and then schedules timed dump
 * actions, and stop undoes this in reverse. The registry's change notices go through a
 * single-thread executor to a list of change listeners, and the registrar is both one of those
 * listeners and an entry in the registry. All scheduled actions run on one daemon Timer, and those
 * flagged fireAtEnd run once more when the dumps are stopped. start must run before stop, since
 * stop uses the registry and executor that start creates.
 */
package com.zalrizo.net.broker.daemon;

import com.zalrizo.net.broker.AsyncRegistryChangeListener;
import com.zalrizo.net.broker.Dispenser;
import com.zalrizo.net.broker.Forwarder;
import com.zalrizo.net.broker.IRegistryChangeListener;
import com.zalrizo.net.broker.IServant;
import com.zalrizo.net.broker.LinkRegistry;
import com.zalrizo.net.broker.Listener;
import com.zalrizo.net.broker.LogUndeliveredMessageServant;
import com.zalrizo.net.broker.Registrar;
import com.zalrizo.net.broker.Registry;
import com.zalrizo.net.broker.RegistryChangeListenerUtil;
import com.zalrizo.net.broker.ReplyUndeliveredMessageServant;
import com.zalrizo.net.broker.link.IClientPropertyAware;
import com.zalrizo.net.broker.link.ICommunicationOutput;
import com.zalrizo.net.broker.servant.ConfigurableServant;
import com.zalrizo.net.broker.servant.HelloServant;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.TimeUnitUtil;
import com.zalrizo.util.log.ILogFacility;
import com.zalrizo.util.log.ILogger;
import com.zalrizo.util.reflect.proxy.Multicaster;
import com.zalrizo.util.warden.DumpAllStacks;
import com.zalrizo.util.xml.XMLData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CommBroker implements IDaemonTask {
  private static final String SCHEDULE_TAG = "Schedule";
  private static final String NAME_ATTR = "name";
  private static final String DEFAULT_DUMP_NAME = "Dump";
  private static final String SHIFT_ATTR = "shift";
  private static final String INTERVAL_ATTR = "interval";
  private static final String LOG_FACILITY_NAME_ATTR = "logFacilityName";
  private static final String DEFAULT_LOG_FACILITY_NAME = "Dump";
  private static final String FIRE_AT_END_ATTR = "fireAtEnd";
  private static final boolean DEFAULT_FIRE_AT_END = true;
  
  private final XMLData config;
  private final ArrayList<Listener> listeners;
  private final LinkRegistry links;
  private final Collection<IRegistryChangeListener> registryChangeListeners;
  /**
   * Set by start and emptied by stop; it is null before the first start.
   */
  private Registry registry;
  /**
   * Actions that stopDumps runs once; it starts empty, so stopping before any schedule is read
   * runs nothing, and each startDumps replaces it.
   */
  private CompositeAction finalActions = new CompositeAction(Collections.<Runnable> emptyList());
  /**
   * The timer that carries every scheduled action; it is swapped only through replaceDumpTimer so
   * that the previous timer can be cancelled.
   */
  private Timer dumpTimer;
  private ExecutorService executor;
  
  public CommBroker(XMLData config) {
    this.config = config;
    listeners = new ArrayList<>();
    registryChangeListeners = RegistryChangeListenerUtil.newRegistryChangeListenersWithLogging();
    links = new LinkRegistry();
  }

 @Override
 public void start() {
   // The registrar is stored in the registry under the config's registrar attribute, which
   // defaults to Registry.
   String registrarName = config.getAttributeStringValue("registrar", "Registry");
   // One IServant is built from a logging servant and a replying servant and is handed to the
   // Dispenser below.
   IServant servant = Multicaster.newInstance(
      IServant.class,
      new IServant[] {
        new LogUndeliveredMessageServant(),
        new ReplyUndeliveredMessageServant()
      }
    );
   // The executor must exist before the registry, because the registry's change listener is
   // wrapped to run on this single thread.
   executor = Executors.newSingleThreadExecutor();
   registry = new Registry(new AsyncRegistryChangeListener(RegistryChangeListenerUtil.multicaster(registryChangeListeners), executor));
   // The registrar is registered as a change listener and is also stored in the registry.
   Registrar registrar = RegistryChangeListenerUtil.add(registryChangeListeners, new Registrar(registry, links));
   registry.put(registrarName, registrar);
   Dispenser dispenser = new Dispenser(registry, links, servant);
   // Servants listed in the config enter the registry before any listener starts; a fresh empty
   // set is passed on each start.
   ConfigurableServant.addAllServantsFromServantList(registry, config, new HashSet<String>());
   // Clearing drops Listener objects left from a previous start, so prepareListeners fills the
   // list anew and stop later stops only the current listeners.
   listeners.clear();
   // A failure to start the listeners is rethrown unchecked, and in that case no dumps are
   // scheduled.
   try {
     Listener.startListeners(
        Listener.prepareListeners(config, dispenser, listeners)
     );
  } catch (IOException e) {
    throw new RuntimeException(e);
  }
   startDumps();
 }

 @Override
 public void stop() {
   // Dumps stop first, so fire-at-end actions such as DumpLinks still see the open links before
   // they are closed.
   stopDumps();
   Listener.stopListeners(listeners);
   // Each link is closed in its own try, so one failing close is logged and the remaining links
   // still close.
   for (Forwarder link : links.clearAllLinks()) {
     try {
       link.link().close();
     } catch (Throwable t) {
       GlobalSystem.getLogFacility().error().write(t);
     }
   }
   registry.clear();
   // shutdown still runs tasks that are already queued, such as any submitted during
   // registry.clear.
   executor.shutdown();
 }
 
 /**
  * Reads each Schedule element of the config, turns its child elements into actions, and schedules
  * them together at a fixed rate on a fresh daemon timer; the timer from any earlier call is
  * cancelled first. Example: <Schedule name="Links"><DumpLinks/></Schedule> logs the links once a
  * day, the default interval, under the name Links.
  */
 void startDumps() {
   Timer dumpTimer = new Timer("Dumper", true);
   cancelIfNecessary(
       replaceDumpTimer(dumpTimer)
   );
   XMLData[] schedules = config.getChildrenByTagName(SCHEDULE_TAG);
   String pid = PidUtil.getPid();
   List<Runnable> actions = new ArrayList<>();
   List<Runnable> fireAtEndActions = new ArrayList<>();
   for (XMLData s : schedules) {
     // Reusing the list is fine because CompositeAction copies it into an array when each schedule
     // is built.
     actions.clear();
     for (XMLData a : s.getChildElementsAsArrayList()) {
       a.setDefaultData(s);
       // The name, the log facility and fireAtEnd are read from the Schedule element, not the
       // action element, so every action of one schedule shares them.
       String dumpName = s.getAttributeStringValue(NAME_ATTR, DEFAULT_DUMP_NAME);
       String logFacilityName = s.getAttributeStringValue(LOG_FACILITY_NAME_ATTR, DEFAULT_LOG_FACILITY_NAME);
       boolean fireAtEnd = s.getAttributeBooleanValue(FIRE_AT_END_ATTR, DEFAULT_FIRE_AT_END);
       ILogFacility logFacility = GlobalSystem.getLogFacility(logFacilityName);
       Runnable action = null;
       String actionTag = a.getName();
       // An unknown tag only logs a warning; its action stays null and is skipped.
       switch (actionTag) {
         case "DumpAllStacks":
           action = new DumpAllStacks(logFacility.info(), dumpName, "");
           break;
         case "DumpLinks":
           action = new DumpLinks(dumpName, logFacility, links);
           break;
         case ExecuteExternalCommand.CONFIG_TAG:
           List<String> parameters = new ArrayList<>();
           // Only A children become command words, in document order, and the first word is the
           // program.
           for (XMLData p : a.getChildElementsAsArrayList()) {
             if (p.getName().equals(ExecuteExternalCommand.ARGUMENT_TAG)) {
               String parameter = p.getTextValueOfNode();
               // An empty A element still yields an argument, passed as an empty string.
               if (parameter == null) {
                 parameter = "";
               }
               parameters.add(parameter);
             }
           }
           // The working directory is the base.dir property, else user.dir, else the current
           // directory.
           File dir = new File(System.getProperty("base.dir", System.getProperty("user.dir", ".")));
           action = new ExecuteExternalCommand(dumpName, logFacility, dir, pid, parameters);
           break;
         default:
           GlobalSystem.getLogFacility().warning().write("unknown scheduled action ["+actionTag+"], ignored");
       }
       if (action != null) {
         actions.add(action);
         if (fireAtEnd) {
           fireAtEndActions.add(action);
         }
       }
     }
     // Plain numbers are read as milliseconds; shift defaults to 0 and interval to one day.
     long shift = TimeUnitUtil.valueWithDefaultUnit(
        s.getAttributeStringValue(SHIFT_ATTR, "0"),
        TimeUnit.MILLISECONDS
     );
     long interval = TimeUnitUtil.valueWithDefaultUnit(
         s.getAttributeStringValue(INTERVAL_ATTR, "1d"),
         TimeUnit.MILLISECONDS
      );
     // The first run waits for the next instant that lies a whole number of intervals after shift.
     long delay = getDelay(System.currentTimeMillis(), shift, interval);
     // All actions of one schedule run in sequence inside one timer task, and all schedules share
     // the single Dumper thread, so a slow action delays the others.
     dumpTimer.scheduleAtFixedRate(
         new ActionToTimerTaskAdapter(new CompositeAction(actions)),
         delay,
         interval
     );
   } // endfor(XMLData s : schedules)
   // Collected across all schedules; stopDumps runs these once more after the timer is gone.
   this.finalActions = new CompositeAction(fireAtEndActions);
 }
 
 /**
  * The timer is cancelled and cleared first, then the fire-at-end actions run one last time on the
  * calling thread.
  */
 void stopDumps() {
   cancelIfNecessary(
       replaceDumpTimer(null)
   );
   finalActions.run();
 }
 
 /**
  * Returns the milliseconds from now until the next time t for which t - shift is a multiple of
  * interval. Example: now=10500, shift=200, interval=1000 gives 1000 - (10300 % 1000) = 700, so
  * the first run comes at 11200. When now is already aligned the result is a full interval, never
  * 0, and an interval of 0 throws ArithmeticException.
  */
 static long getDelay(long now, long shift, long interval) {
   return interval - ((now - shift) % interval);
 }

 /**
  * Replaces the dumpTimer field with the given timer and returns the previous one.
  * 
  * This method is NOT thread safe.
  */
 Timer replaceDumpTimer(Timer timer) {
   Timer oldTimer = this.dumpTimer;
   this.dumpTimer = timer;
   return oldTimer;
 }
 
 /**
  * Null is allowed here, as on the first startDumps or on a stop when no timer is running.
  */
 void cancelIfNecessary(Timer timer) {
   if (timer != null) {
     timer.cancel();
   }
 }
 
 /**
  * Logs one line per registered link between enter and leave markers. Each line holds the link id,
  * the text form of its output and, when the output carries a hello client property, each entry of
  * that hello body, all separated by tabs.
  */
 static class DumpLinks implements Runnable {
   private final String logName;
   private final ILogFacility logFacility;
   private final LinkRegistry links;
   
   public DumpLinks(String logName, ILogFacility logFacility, LinkRegistry links) {
     this.logName = logName;
     this.logFacility = logFacility;
     this.links = links;
   }

   @Override
  public void run() {
     ILogger log = logFacility.info();
     log.write(logName+".enter", "===");
     StringBuilder buffer = new StringBuilder(1000);
     for (Forwarder link : links.getAllLinks()) {
       // The buffer is reused, and resetting it keeps each line to a single link.
       buffer.setLength(0);
       buffer.append(link.id());
       ICommunicationOutput output = link.link();
       buffer.append('\t').append(output.toString());
       if (output instanceof IClientPropertyAware) {
         HelloServant.HelloMessageBody body = ((IClientPropertyAware)output).getClientProperty(HelloServant.CLIENT_PROPERTY_NAME);
         if (body != null) {
           for (String b : body.body()) {
             buffer.append('\t').append(b);
           }
         }
       }
       log.write(logName, buffer.toString());
     }
     log.write(logName+".leave", "===");
     }
   }
 
 /**
  * Runs an external command in the given directory with MY_PID in its environment, and copies its
  * merged stdout and stderr into the log line by line between enter and leave markers.
  */
 static class ExecuteExternalCommand implements Runnable {
   public static final String CONFIG_TAG = "Execute";
   public static final String ARGUMENT_TAG = "A";
   
   private final ILogFacility logFacility;
   private final File directory;
   private final String pid;
   private final String[] command;
   private final String name;

   /**
    * 
    * @param directory - working directory
    * @param pid - passed to the command as MY_PID
    * @param parameters - command and its arguments
    */
   public ExecuteExternalCommand(String name, ILogFacility logFacility, File directory, String pid, Collection<String> parameters) {
     this.name = name;
     this.logFacility = logFacility;
     this.directory = directory;
     this.pid = pid;
     // Copied to an array, where the first element is the program and the rest are its arguments.
     command = parameters.toArray(new String[parameters.size()]);
   }
   
   @Override
  public void run() {
     // Any failure, including an empty command list or a program that cannot be started, is logged
     // here and not thrown into the timer.
     try {
       ILogger log = logFacility.info();
       // Merging stderr into stdout lets one reader drain both streams, so the child cannot stall
       // on a full error pipe.
       ProcessBuilder pb = new ProcessBuilder(command).directory(directory).redirectErrorStream(true);
       pb.environment().put("MY_PID", pid);
       log.write(
          name+".enter",
          "=== MY_PID=["+pid+"] dir=["+directory+"] command="+Arrays.toString(command)
       );
       Process p = pb.start();
       // log the command's output (stderr merged into stdout)
       try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
         // Reading to end of stream blocks this timer task until the child closes its output.
         for (String line; (line = out.readLine()) != null; ) {
           log.write(name, line);
         }
       }
       log.write(name+".leave", "===");
     } catch (Throwable t) {
       logFacility.error().write(t);
     }
  }
 }

 /**
  * Runs a fixed list of actions in order, and logs each action's failure so that later actions
  * still run.
  */
 static class CompositeAction implements Runnable {
   private final Runnable[] actions;
   
   public CompositeAction(Collection<Runnable> actions) {
     // Copying to an array freezes the actions, so the caller may clear or reuse its collection
     // afterwards.
     this.actions = actions.toArray(new Runnable[actions.size()]);
   }
   
   @Override
  public void run() {
     for (Runnable a : actions) {
       try {
         a.run();
       } catch (Throwable t) {
         GlobalSystem.getLogFacility().error().write(t);
       }
     }
  }
 }
 
 /**
  * Adapts a Runnable to a TimerTask and logs anything it throws, since an exception that escapes a
  * TimerTask ends the Timer's thread and cancels all its other tasks.
  */
 static class ActionToTimerTaskAdapter extends TimerTask {
   private final Runnable action;
   
   public ActionToTimerTaskAdapter(Runnable action) {
     this.action = action;
   }

   @Override
  public void run() {
     try {
       action.run();
     } catch (Throwable t) {
       GlobalSystem.getLogFacility().error().write(t);
     }
  }
 }
}
