/*
 * Command-line entry point for a daemon. It installs an optional on-exit command, writes the JMX
 * local connector address to a file, parses the mode and bootstrap file options, and sets up
 * global logging and sockets from the XML config. It then calls the configured run entry, by
 * default run here, which builds a socket terminator from the Terminator section, optionally
 * signals termination, and runs the configured service task until the terminator returns an exit
 * code. That code, or 1 on any failure, goes to System.exit, which also triggers the on-exit
 * shutdown hook.
 */
package com.zalrizo.net.broker.daemon;

import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.log.LogFacilityManager;
import com.zalrizo.util.reflect.ConstructionUtilities;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.string.SimpleSplitUnite;
import com.zalrizo.util.string.SplitUniteHelper;
import com.zalrizo.util.xml.XMLData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jdk.internal.vm.VMSupport;

public class DaemonMain {
  public static final String DEFAULT_TERMINATOR_PASSCODE = "shutdown";
  private static final String PIDS_DIR_PROPERTY = "PIDS_DIR";
  private static final int DEFAULT_TERMINATOR_PORT = 4443;
  private static final int DEFAULT_REQUEST_TIMEOUT = 1000;
  private static final int DEFAULT_RESPONSE_TIMEOUT = 1000;
  private static final String PASSCODE_ATTR = "passcode";
  private static final String EXIT_CODE_ATTR = "exitcode";
  private static final String TERMINATOR_TAG = "Terminator";
  private static final String CASE_TAG = "Case";
  private static final String MODE_OPTION = "mode";
  private static final String START_MODE = "start";
  private static final String STOP_MODE = "stop";
  private static final String RESTART_MODE = "restart";
  private static final String DEFAULT_MODE = START_MODE;

  public static void main (final String ...args) throws IOException {
    // Both of these run before the arguments are checked, so even an invocation with bad arguments
    // registers the hook and writes the JMX file.
    createOnExitHandler();
    createFileWithJmxConnectorAddress();
    CmdArgParser parsedCmdLineArgs = new CmdArgParser(args);
    // setup valid command line argument meta-data
    Map<String, int[]> validParams = new HashMap<String, int[]>();
    validParams.put("bootstrapDataFile", new int[] { 1, 1 });
    validParams.put(MODE_OPTION, new int[] { 1, 0 });
    parsedCmdLineArgs.setValidOptionMetaData(validParams);

    // if cmd line arguments are not valid, display help and exit
    if (!parsedCmdLineArgs.isValid()) {
      // Invalid arguments print the syntax and return without calling System.exit.
      System.out.println(CmdArgParser.generateValidSyntax(validParams));
      return;
    }
    String mode = parsedCmdLineArgs.getOptionValue(MODE_OPTION, DEFAULT_MODE);
    String bootstrapDataFile = parsedCmdLineArgs.getOptionValue("bootstrapDataFile");
    XMLData config = new XMLData(bootstrapDataFile);
    int exitCode;
    initializeGlobalSystem(config);
    // stop only signals, start only runs, and restart does both; any other mode sets neither flag,
    // so run just builds the terminator and returns 0.
    boolean toBeKilled = (mode.equals(STOP_MODE)) || (mode.equals(RESTART_MODE));
    boolean toBeStarted = (mode.equals(START_MODE)) || (mode.equals(RESTART_MODE));
    try {
      // The entry is found through the config's run setting, falling back to this class's run, and
      // is called with the config and the two flags; a null result counts as exit code 0.
      String className = ConstructionUtilities.getClassName(config, "run", ConstructionUtilities.combine(DaemonMain.class, "run"), null);
      Integer code = ConstructionUtilities.newConstructor(
         Integer.class,
         className,
         XMLData.class,
         boolean.class,
         boolean.class
      ).newInstance(config, toBeKilled, toBeStarted);
      exitCode = code != null ? code.intValue() : 0;
    } catch (Throwable t) {
      // Any Throwable, including errors from the called entry, is logged and becomes exit code 1.
      GlobalSystem.getLogFacility().error().write(t);
      exitCode = 1;
    }
    GlobalSystem.getLogFacility().debug().write("exit code = " + exitCode);
    System.exit(exitCode);
  }
  
  /**
   * Order matters here: the terminator is published globally before the task is built, the task is
   * built before the kill signal is sent, and only after that does the task run under the
   * terminator. With toBeStarted false the method returns 0 right after signalling.
   */
  public static Integer run(XMLData config, boolean toBeKilled, boolean toBeStarted)
  throws BadConfigFileException
  {
    PlainSocketTerminator terminator = createTerminator(config);
    GlobalTerminatorHolder.setTerminator(terminator);
    IDaemonTask task = null;
    if (toBeStarted) {
      task = ConstructionUtilities.newInstance(IDaemonTask.class, config, "serviceClass");
    }
    if (toBeKilled) {
      // It is called with a null passcode; what that selects is left to PlainSocketTerminator.
      terminator.terminateForebear(null);
    }
    int exitCode = 0;
    if (task != null) {
      exitCode = DaemonTerminatorUtil.runDaemonTask(terminator, task);
    }
    return exitCode;
  }
  
  /**
   * Installs a shutdown hook only when the RunOnExit system property is not empty. The property is
   * split into command words by SplitUniteHelper, the process builder is prepared now with the
   * working directory and MY_PID, and at JVM shutdown the hook prints a timestamp and the
   * command's merged output to stderr.
   */
  static void createOnExitHandler() {
    final String onExitCommand = System.getProperty("RunOnExit", "");
    if (!onExitCommand.isEmpty()) {
      final String pid = PidUtil.getPid();
      final File workingDir = new File(System.getProperty("base.dir", System.getProperty("user.dir", ".")));
      final ArrayList<String> command = new SplitUniteHelper(
         new SimpleSplitUnite('#', '!')
      ).split(onExitCommand);
      final ProcessBuilder builder = new ProcessBuilder(command).directory(workingDir).redirectErrorStream(true);
      builder.environment().put("MY_PID", pid);
      Thread runOnExit = new Thread("RunOnExit") {
        @Override
        public void run() {
          System.err.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").format(new Date()));
          Process process;
          try {
            process =  builder.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
              for (String line; (line = reader.readLine()) != null; ) {
                System.err.println(line);
              }
            }
          } catch (Throwable t) {
            // Errors are only printed, so a failing exit command does not change the exit code.
            t.printStackTrace(System.err);
          }
        }
      };
      Runtime.getRuntime().addShutdownHook(runOnExit);
    }
  }
  
  /**
   * Writes the JMX local connector address into a file named after the runtime name, in the
   * PIDS_DIR directory or the current one, and arranges for the file to be deleted at exit. Any
   * older file of that name is deleted first, so no file remains when the address is absent. Every
   * failure is printed and swallowed so that startup goes on.
   */
  static void createFileWithJmxConnectorAddress() {
    try {
      String agentId = ManagementFactory.getRuntimeMXBean().getName();
      File f = new File(System.getProperty(PIDS_DIR_PROPERTY, "."), agentId);
      f.delete();
      String url = VMSupport.getAgentProperties().getProperty("com.sun.management.jmxremote.localConnectorAddress");
      if (url != null) {
        boolean fileWritten = false;
        try {
          PrintWriter out = new PrintWriter(f);
          try {
            out.println(url);
          } finally {
            out.close();
          }
          fileWritten = true;
        } finally {
          // When the write fails, the partial file is removed at once, or at exit if that deletion
          // fails.
          if (fileWritten) {
            // normal case
            f.deleteOnExit();
            return;
          } else {
            // bad case
            if (!f.delete()) {
              // XXX: there can appear pending file
              f.deleteOnExit();
            }
          }
        }
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }
  
  /**
   * Must run before anything logs through GlobalSystem: the config and the default log facility
   * are set first, then the socket factories, and only then is the process marked ready.
   */
  public static void initializeGlobalSystem(XMLData config) {
    GlobalSystem.setConfigData(config);
    GlobalSystem.setLogFacility(LogFacilityManager.getLogFacility(""));
    SocketFactoryManager.initialize(config);
    GlobalSystem.publishProcessIsReady();
  }
  
  /**
   * Uses only the first Terminator section; the port defaults to 4443 and both timeouts to 1000.
   * The section's passcode attribute maps to exit code 0, and each Case adds its passcode with its
   * exitcode in config order; a repeated passcode keeps the later code. Example: passcode="stop"
   * plus a Case with passcode="reload" exitcode="3" gives {stop=0, reload=3}. With no passcode at
   * all the map is {shutdown=0}.
   */
  private static PlainSocketTerminator createTerminator(XMLData config) {
    XMLData[] terminatorSet = config.getChildrenByTagName(TERMINATOR_TAG);
    if (terminatorSet.length > 1) {
      GlobalSystem.getLogFacility().warning().write("There are more than one Terminator sections, the first one is used, the others are ignored");
    }
    int port = DEFAULT_TERMINATOR_PORT;
    int requestTimeout = DEFAULT_REQUEST_TIMEOUT;
    int responseTimeout = DEFAULT_RESPONSE_TIMEOUT;
    Map<String, Integer> passcodes = new LinkedHashMap<>();
    Integer defaultCode = 0;
    if (terminatorSet.length > 0) {
      XMLData section = terminatorSet[0];
      port = section.getAttributeIntegerValue("port", port);
      requestTimeout = section.getAttributeIntegerValue("requestTimeout", requestTimeout);
      responseTimeout = section.getAttributeIntegerValue("responseTimeout", responseTimeout);
      String passcode = section.getAttributeStringValue(PASSCODE_ATTR, null);
      if (passcode != null) {
        passcodes.put(passcode, defaultCode);
      }
      for (XMLData cases : section.getChildrenByTagName(CASE_TAG)) {
        passcodes.put(cases.getAttributeStringValue(PASSCODE_ATTR), cases.getAttributeIntegerValue(EXIT_CODE_ATTR));
      }
    }
    if (passcodes.isEmpty()) {
      passcodes.put(DEFAULT_TERMINATOR_PASSCODE, defaultCode);
    }
    return new PlainSocketTerminator(port, passcodes, requestTimeout, responseTimeout);
  }

}
