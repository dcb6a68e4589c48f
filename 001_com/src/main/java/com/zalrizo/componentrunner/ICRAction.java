package com.zalrizo.componentrunner;

/**
 * Action to be performed in system context.
 */
public interface ICRAction {
  
  /**
   * Action that does nothing (No Operation).
   */
  public static final ICRAction NOP = new ICRAction() {
    @Override
    public void perform(ICRContext ctx) throws Exception {
      // Nothing to do.
    }
  };
  
  /**
   * When the context has been terminated, exits the JVM with the
   * termination status of the context.
   */
  public static final ICRAction SYSTEM_EXIT = new ICRAction() {
    @Override
    public void perform(ICRContext ctx) throws Exception {
      // Does nothing while the context is not terminated.
      if (ctx.isTerminated()) {
        int terminationStatus = ctx.getTerminationStatus();
        ctx.getTraceFacility()
            .start()
            .write("Exiting with code: ")
            .write(terminationStatus);
        // Prints the message without finishing the entry, so the flush is not guaranteed before
        // the JVM exits.
        System.exit(terminationStatus);
      }
    }
  };
  
  void perform(ICRContext ctx) throws Exception;
}
