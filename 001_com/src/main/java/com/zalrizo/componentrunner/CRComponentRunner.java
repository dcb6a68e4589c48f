/*
 * Drives a list of components through a fixed lifecycle. Missing clock and trace services are
 * filled in and initialized, then components are initialized in repeated passes until all are
 * READY, warmed up, and followed by garbage collection. Next, the active components run in a timed
 * main loop until one of them terminates the context. Afterwards components are uninitialized in
 * reverse order, the termination action runs, and the services are shut down. Builder-style
 * setters configure warm-up cycles, the GC threshold, clock, trace facility and termination action
 * before start, and one context carries all of this through every phase.
 */
package com.zalrizo.componentrunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CRComponentRunner {
    
    /**
     * Default number of outer warm-up stages; each stage warms the services and every component,
     * and runs the warmer loop once after each component.
     */
    public static final int DFLT_WARM_UP_CYCLES = 20000;
    /**
     * Default tolerance in bytes: collection stops once total and free memory each change by at
     * most this much across one gc call.
     */
    public static final int DFLT_BEFORE_AFTER_GC_DIFF = 1024;
    
    private int warmUpCycles_ = DFLT_WARM_UP_CYCLES;
    private int beforeAfterGcDiff_ = DFLT_BEFORE_AFTER_GC_DIFF;
    
    /**
     * Runs after components are uninitialized and before services are; runActionAfterTermination
     * replaces null with NOP.
     */
    private ICRAction terminationAction_ = ICRAction.SYSTEM_EXIT;
    
    /**
     * Shared by the builder methods and every phase of start; setupDefaults fills in only missing
     * services, so services set before start are kept.
     */
    private final CRContext context_ = new CRContext();
    
    /**
     * Number of iterations to run before main loop starts.
     */
    public CRComponentRunner doWarmUp(int warmUpCycles) {
        // Zero or a negative value skips every warm-up stage, though the start and done trace
        // lines are still written.
        this.warmUpCycles_ = warmUpCycles;
        return this;
    }

    /**
     * Set maximal difference between Runtime.getRuntime().totalMemory() 
     * before and after garbage collection
     * this difference is needed to guarantee correction of GC in process, 
     * and you should set here amount of memory that your code allocates new objects 
     * 
     * @param beforeAfterGcDiff
     */
    public CRComponentRunner withBeforeAfterGcDiff(int beforeAfterGcDiff) {
        // Compared against the absolute change of both totalMemory and freeMemory; collectGarbage
        // stops once both stay within it, or after 1000 rounds.
        this.beforeAfterGcDiff_ = beforeAfterGcDiff;
        return this;        
    }

    /**
     * Sets custom clock implementation.
     */
    public CRComponentRunner withClock(ICRClock clock) {
        context_.setClock(clock);
        return this;
    }
    
    public CRComponentRunner withTraceFacility(ICRTraceFacility facility) {
        context_.setTraceFacility(facility);
        return this;
    }
    
    /**
     * What to do when it's all over.
     * Default is <code>System.exit()</code> of terminationStatus.
     */
    public CRComponentRunner runActionAfterTermination(ICRAction action) {
        this.terminationAction_ = action == null ? ICRAction.NOP : action;
        return this;
    }
    
    
    public int start(ICRComponent ... components) throws Exception {        
        // Delegates to the list form, which also passes this list to each initialize call as the
        // dependency list.
        return start(Arrays.asList(components));
    }
    
    public int start(final List<ICRComponent> orgComponents) throws Exception {
        final CRContext runnerContext = context_;
        setupDefaults(runnerContext);

        // This array fixes the component order for initialization, warm-up and reverse
        // uninitialization.
        final ICRComponent[] components = 
            orgComponents.toArray(new ICRComponent[orgComponents.size()]);
        
        // Services are initialized before any component and shut down after the termination
        // action, so the clock and trace facility are READY throughout every component phase.
        initializeServices(runnerContext, orgComponents);
        
        // Making lists of active components for iteration.
        final ICRActiveComponent[] activeComponents =
            initializeComponents(runnerContext, orgComponents, components);
        
        // During warm-up we run all components, starting by the eldest ones 
        // and main loop has been run.
        warmUpComponents(runnerContext, components);
        
        // Runs between warm-up and the timed loop so garbage from warm-up is collected before
        // timing starts.
        collectGarbage(runnerContext);
                
        int terminationStatus = runTimedMainLoop(runnerContext, activeComponents);
                
        // Reached only if every earlier phase returns normally; an exception thrown earlier leaves
        // start without uninitializing components or services.
        uninitializeComponents(runnerContext, components);

        terminationAction_.perform(runnerContext);
        
        uninitializeServices(runnerContext);
        
        return terminationStatus;
    }
    
    /**
     * Fills in only services left null, so a clock or trace facility set through the builder is
     * kept.
     */
    private static void setupDefaults(CRContext context) {
        if (context.getClock() == null) {
            context.setClock(new CRSystemClock());
        }
        if (context.getTraceFacility() == null) {
            context.setTraceFacility(new CRTraceFacility());
        }
    }
    
    /**
     * The clock is initialized before the trace facility, and any state other than READY from
     * either one aborts start with a CRException naming the service class.
     */
    private static void initializeServices(ICRContext context, List<ICRComponent> deps)
        throws Exception
    {
        CRComponentState state;
        state = context.getClock().initialize(context, deps);
        if (state != CRComponentState.READY) {
            throw new CRException("Cannot initialize clock. " + context.getClock().getClass().getName() + ".");
        }
        
        state = context.getTraceFacility().initialize(context, deps);
        if (state != CRComponentState.READY) {
            throw new CRException("Cannot initialize trace facility. " + context.getTraceFacility().getClass().getName() + ".");
        }
    }
    
    /** 
     * Runs all components initialization.
     * 
     * @return array of active components.
     * @throws Exception
     */
    private static ICRActiveComponent[] initializeComponents(
        ICRContext context, List<ICRComponent> deps, ICRComponent[] components)
        throws Exception
    {
        // Passes over all components repeat until each has returned READY once; a pass that adds
        // no READY component throws, so neither total failure nor a dependency cycle loops
        // forever. Example with A waiting on B: in pass one A returns WAITING_FOR_DEPENDENCIES and
        // B returns READY (count 1), and in pass two A returns READY (count 2), which ends the
        // loop.
        int initializedCount = 0;
        while (initializedCount < components.length) {
            int oldInitializedCount = initializedCount;
            for (ICRComponent component : components) {
                if (component.getComponentState() != CRComponentState.READY) {    
                    // WAITING_FOR_DEPENDENCIES matches no case and leaves the component for the
                    // next pass, while UNINITIALIZED aborts start at once.
                    switch (component.initialize(context, deps)) {
                    case READY: {
                        ++initializedCount;
                        break;
                    }
                    case UNINITIALIZED: {
                        throw new CRException("Component " + component + " has failed to initialize.");
                    }
                    }
                }
            }
            
            if (oldInitializedCount == initializedCount) {
                throw new CRException(
                    "There were no components initialized in this attempt."
                    + " Either all components have failed initialization"
                    + " or there is a cyclic dependency between them.");
            }
        }
        
        // Active components keep their list order, which is the order act is called in each
        // main-loop round.
        final ArrayList<ICRActiveComponent> activeComponents = new ArrayList<ICRActiveComponent>();
        for (ICRComponent comp : components) {
            if (comp instanceof ICRActiveComponent) {
                activeComponents.add((ICRActiveComponent)comp);
            }
        }
        return activeComponents.toArray(new ICRActiveComponent[activeComponents.size()]);
    }
        
    /**
     * Runs warmUpCycles_ stages; in each stage the clock and the saved trace facility warm up,
     * then each component warms up and is followed by one runMainLoop over the three warmers.
     */
    private void warmUpComponents(CRContext context, ICRComponent[] components) throws Exception {
        // Values consumed during warm-up accumulate in this thread's black hole, and its content
        // is traced once warm-up ends.
        final CRBlackHole bh = CRBlackHole.getCurrentThreadBlackHole();
        
        context.getTraceFacility().start().write("Warming up ...").finishln();
        // Saved because the context's facility is swapped for the null one below; the real
        // facility still gets its own warmUp call in every stage.
        final ICRTraceFacility saveTraceFacility = context.getTraceFacility();
        
        // Each runMainLoop call over these runs five rounds: the terminator counts up to 4, and on
        // its fifth act it resets to 0 and terminates with status 0.
        final ICRActiveComponent[] warmers = new ICRActiveComponent[] {
            new MainLoopWarmer1(),
            new MainLoopWarmer2(),
            new MainLoopWarmerTerminator(),
        };
        try {
            // Turning off trace facility.
            context.setTraceFacility(CRNullTraceFacility.getInstance());
            final int warmUpCycles = warmUpCycles_;
            for (int stage = 0; stage < warmUpCycles; ++stage) {
                context.getClock().warmUp(context, bh);
                saveTraceFacility.warmUp(context, bh);
                
                // We should warm up other components in descending order of depth.
                for (ICRComponent comp : components) {
                    try {
                        comp.warmUp(context, bh);
                    } catch (Throwable ex) {
                        // The context holds the null facility at this point, so this trace goes
                        // there; the finally block still restores the real facility before the
                        // exception leaves start.
                        context.getTraceFacility().start().write(ex).finish();
                        throw ex;
                    }
                    
                    // Clears any termination left by the component's warm-up; without it,
                    // runMainLoop would return right after the first warmer act.
                    context.resetTerminationStatus();
                    runMainLoop(context, warmers);
                    if (context.isTerminated()) {
                    }
                }
            }
        } finally {
            // Turning trace facility back on.
            context.setTraceFacility(saveTraceFacility);
            
            // Leaves the context unterminated so the timed main loop does not stop after its first
            // act because of the last warmer loop.
            context.resetTerminationStatus();
        }
        
        context.getTraceFacility().start()
            .write("Warming up is done! ")
            .write("Black hole content (just ignore this value): ").write(bh.getContent())
            .finishln();
    }
    
    /**
     * Only runMainLoop is measured with the context clock; the half-second spin and the trace
     * lines before it fall outside the measured span.
     */
    private static int runTimedMainLoop(ICRContext context, ICRActiveComponent[] activeComponents) 
        throws Exception 
    {
        int terminationStatus = 0;
        
        // =================================================== 
        // Main loop
        // ===================================================
        context.getTraceFacility().start().write("Preparing to start main loop.").finishln();
        
        // Busy-wait for half a second before starting the main loop.
        {
            long tm = System.nanoTime();
            while (System.nanoTime() - tm < 500000000);
        }
        context.getTraceFacility().start().write("Main loop has started.").finishln();

        long startTm = context.getClock().nowNanos();
        // The status is the one given to the terminate call that stopped the loop.
        terminationStatus = runMainLoop(context, activeComponents);
        long finishTm = context.getClock().nowNanos();
        context.getTraceFacility().start().write("Main loop has terminated with status ").write(context.getTerminationStatus()).finishln();
        context.getTraceFacility().start().write("Time spent in main loop: ").write(finishTm - startTm).write(" ns.").finishln();
        // ===================================================
        
        return terminationStatus;
    }
    
    /**
     * Calls act on each active component in order and checks termination after every call, so the
     * loop ends right after the act that terminated the context; with no active components it
     * never returns.
     */
    private static int runMainLoop(ICRContext context, ICRActiveComponent[] activeComponents) throws Exception {
        while (true) {
            for (ICRActiveComponent comp : activeComponents) {
                comp.act(context);
                if (context.isTerminated()) {
                    return context.getTerminationStatus();
                }
            }
        }
    }
    
    /**
     * Runs components uninitialization.
     *
     * @param context
     * @param components
     */
    private static void uninitializeComponents(ICRContext context, ICRComponent[] components)
    {
        // Mirrors initialization in reverse: passes walk components from last to first until every
        // one is counted, and a failed uninitialize counts as done once it is traced. A pass that
        // counts none only traces a message and stops, so this method never throws.
        int uninitializedCount = 0;
        while (uninitializedCount < components.length) {
            int oldUninitializedCount = uninitializedCount;
            // In order to uninitialize components that depend on others first, 
            // we should start from the youngest ones...
            for (int i = components.length - 1; i >= 0; --i) {
                ICRComponent comp = components[i];
                if (comp.getComponentState() != CRComponentState.UNINITIALIZED) {
                    try {
                        // Only an UNINITIALIZED result counts; any other state leaves the
                        // component for the next pass.
                        switch (comp.uninitialize(context)) {
                        case UNINITIALIZED: {
                            ++uninitializedCount;
                            break;
                        }
                        }                        
                    } catch (Exception ex) {
                        // A throwing component is counted as finished so the passes can end, and
                        // its index and exception go to the trace facility.
                        ++uninitializedCount;
                        context.getTraceFacility().start()
                            .write("\t").write(i)
                            .write(": ").write(comp.toString())
                            .write(" - FAILED:").writeln()
                            .write(ex)
                            .finish();
                    }
                }
            }
            
            // Breaks only when a pass made no progress while components are still left.
            if (oldUninitializedCount == uninitializedCount && uninitializedCount < components.length) {
                context.getTraceFacility().start()
                    .write(
                        "There were no components uninitialized in this attempt."
                        + " Either all components have failed uninitialization"
                        + " or there is a cyclic dependency between them.")
                   .finishln();
                break;
            }
        }
    }
    
    /**
     * Shuts down in reverse of initializeServices: trace facility first, then clock, each in its
     * own try so a failure in one still lets the other shut down.
     */
    private static void uninitializeServices(ICRContext context) {
        try {
            context.getTraceFacility().uninitialize(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            context.getClock().uninitialize(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Calls runFinalization and gc up to 1000 times, stopping once a round changes neither
     * totalMemory nor freeMemory by more than beforeAfterGcDiff_. Example with the default 1024:
     * free memory moving from 50,000,000 to 50,000,512 bytes with total memory unchanged ends the
     * loop.
     */
    private void collectGarbage(CRContext context) {
        final Runtime rt = Runtime.getRuntime();
        final long beforeAfterGcDiff = this.beforeAfterGcDiff_;
        long prevTotalMem = 0;
        long prevFreeMem = 0;
        long curTotalMem = 0;
        long curFreeMem = 0;
        for (int i = 0; i < 1000; ++i) {
            prevTotalMem = rt.totalMemory();
            prevFreeMem = rt.freeMemory();
            
            rt.runFinalization();
            rt.gc();
            
            curTotalMem = rt.totalMemory();
            curFreeMem = rt.freeMemory();

            long totalMemDiff = Math.abs(prevTotalMem - curTotalMem);
            long freeMemDiff = Math.abs(prevFreeMem - curFreeMem);
            
            if (totalMemDiff  <= beforeAfterGcDiff && freeMemDiff <= beforeAfterGcDiff) {
                break;
            }
        }
    }
    
    /**
     * Traces its identity hash on each act; during warm-up that trace goes to the null facility.
     */
    static final class MainLoopWarmer1 extends CRAbstractActiveComponent {
        
        @Override
        public void act(ICRContext context) {
            context.getTraceFacility().start().write(System.identityHashCode(this)).finishln();
        }
    }
    
    /**
     * Same as the first warmer, but a separate class, so the main loop calls act on two different
     * classes.
     */
    static final class MainLoopWarmer2 extends CRAbstractActiveComponent {
        
        @Override
        public void act(ICRContext context) {
            context.getTraceFacility().start().write(System.identityHashCode(this)).finishln();
        }        
    }

    static class MainLoopWarmerTerminator extends CRAbstractActiveComponent {
        
        /**
         * Counts acts since the last termination and is reset to 0 when it terminates, so every
         * warmer loop runs the same five rounds.
         */
        int counter_ = 0;
        
        @Override
        public void act(ICRContext context) {            
            if (counter_ >= 4) {
                counter_ = 0;
                context.terminate(0);
            } else {
                ++counter_;
            }
        }
    }
}
