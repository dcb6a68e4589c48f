package com.zalrizo.util.r;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IInitializable;
import com.zalrizo.util.IUninitializer;
import com.zalrizo.util.xml.XMLData;

import org.rosuda.JRI.RMainLoopCallbacks;
import org.rosuda.JRI.Rengine;

/**
 * Initializable that checks that the JRI library is loaded and
 * initializes R system.
 *
 * It also registers uninitializable and 
 * rCommandHandler as command handler.
 */
public class RInitializer implements IInitializable, IUninitializer, RMainLoopCallbacks {
    private static final String NEWLINE = "\n";

    // line buffer
    private StringBuilder pendingOutput;

    public RInitializer() {
        pendingOutput = new StringBuilder();
    }

    public void initialize(XMLData root) {
        // first create engine
        if (!Rengine.jriLoaded) {
            GlobalSystem.getLogFacility().error().write("Cannot load R", new Exception());
            return;
        }


        // "--vanilla" starts R without reading or saving profiles or a workspace.
        String[] rengineArgs = new String[] { "--vanilla" };
        // start the engine; afterwards it is accessible using Rengine.getMainEngine()
        // and its console output is handled by this initializer's callback methods
        boolean result = new Rengine(rengineArgs, false, this).waitForR();

        if (!result) {
            GlobalSystem.getLogFacility().error().write("Cannot load R", new Exception());
        }

        // register command handler
        GlobalSystem.getCmdInterpreter().registerCmdHandler(new RCommandHandler());

        // take care about the uninitializer
        GlobalSystem.registerUninitializer(this);
    }

    public void uninitialize() {
        // Ends the main R engine started in initialize.
        Rengine.getMainEngine().end();
    }

    /**
     * Synchronized because pendingOutput keeps a partial line between calls. Text without a
     * newline stays buffered: "ab" and then "c\nd" logs "abc" and keeps "d" for the next call.
     */
    public synchronized void rWriteConsole(Rengine engine, String text, int oType) {
        pendingOutput.append(text);

        // write only complete lines to the log
        int pos = -1;
        while ((pos = pendingOutput.indexOf(NEWLINE)) >= 0) {
            String line = pendingOutput.substring(0, pos);
            pendingOutput.replace(0, pos + NEWLINE.length(), "");

            GlobalSystem.getLogFacility().debug().write("REngine: " + line);
        }

        // Any non-zero output type sets the error flag that executePreparedScript reads.
        if (oType != 0)
            RUtilityFunctions.setError();
    }

    public void rBusy(Rengine engine, int which) {
    }

    /**
     * Returning null gives R no console input.
     */
    public String rReadConsole(Rengine engine, String prompt, int addToHist) {
        // no reading from console support
        return null;
    }

    public void rShowMessage(Rengine engine, String message) {
        GlobalSystem.getLogFacility().debug().write("REngine: " + message);
    }

    public String rChooseFile(Rengine engine, int newFile) {
        return null;
    }

    public void rFlushConsole(Rengine engine) {
    }

    public void rSaveHistory(Rengine engine, String history) {
    }

    public void rLoadHistory(Rengine engine, String history) {
    }
}
