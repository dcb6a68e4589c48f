/*
 * Moves report data between Java and the single R engine and runs R scripts in it. Every public
 * engine call gets the engine through getMainEngine and requires the caller to already hold the
 * engine's monitor. put copies records into an R data frame, and prepareScript and
 * executePreparedScript wrap a script in a main function and run it.
 * getFieldsContainersFromDataFrame reads a data frame back into FieldsContainer objects. A
 * per-thread error flag is raised by setError, cleared before each run and read after it, and that
 * read resets it.
 */
package com.zalrizo.util.r;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.util.FieldsContainer;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.mutabletypes.MutableBoolean;
import com.zalrizo.util.value.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.rosuda.JRI.REXP;
import org.rosuda.JRI.RFactor;
import org.rosuda.JRI.RVector;
import org.rosuda.JRI.Rengine;

/**
 * Class RUtilityFunctions provides utility functons that allows
 * general operations with R engine such as grabbing and obtaining
 * engine etc.
 */
public class RUtilityFunctions {

    /**
     * Read once when the class loads, and true only when the system property REngine.SingleThread
     * is "true", ignoring case.
     */
    private static final boolean singleThreaded = Boolean.getBoolean("REngine.SingleThread");
    /**
     * A thread with no value set here counts as having no error.
     */
    private static final ThreadLocal<MutableBoolean> errorFlag = new ThreadLocal();

    /**
     * Throws if no engine exists or waitForR reports it is not running. The lock probe below only
     * runs in single-threaded mode.
     */
    public static Rengine getMainEngine() {
        Rengine engine = Rengine.getMainEngine();
        if (engine == null || !engine.waitForR())
            throw new IllegalStateException("R engine is not initialized");

        if (singleThreaded) {
            // Locked by another thread: null tells the caller to skip this run.
            if (engine.getRsync().tryLock() == 1)
                return null;

            // The probe only tests the engine's Rsync lock and does not keep it, so the engine is
            // handed back without that lock held.
            engine.getRsync().unlock();
        }

        return engine;
    }

    public static void put(String name, Collection<? extends IRPTRecord> data) {
        put(name, data, null);
    }

    /**
     * Each field becomes a temporary R vector named by toColumnName. The vectors are combined into
     * a data frame called name, and then the temporaries are removed. An empty collection leaves R
     * untouched.
     */
    public static void put(String name, Collection<? extends IRPTRecord> data, String[] userDefinedFilters) {
        Rengine engine = getMainEngine();
        // The caller must hold the Java monitor of the engine object (synchronized(engine)), or an
        // IllegalStateException is thrown.
        assertEngineLocked(engine);

        if (data.size() > 0) {
            List<String> columns = new ArrayList<String>();
            // The field layout comes from the first record and is applied to every record by
            // index.
            IRPTRecordContext fields = data.iterator().next().getRecordContext();

            // These buffers are reused for every column, and each column overwrites all
            // data.size() slots before it is assigned.
            double[] doubleData = new double[data.size()];
            String[] stringData = new String[data.size()];

            for (int i = 0; i < fields.getFieldCount(); ++i) {
                String column = toColumnName(fields.getFieldIdentifierAt(i));
                columns.add(column);

                if (fields.isFieldNumericAt(i)) {
                    int j = 0;
                    for (IRPTRecord record : data) {
                        doubleData[j++] = record.getNumericFieldValueAt(i);
                    }
                    // Calendar fields hold milliseconds, so R divides by 1000 to get seconds since
                    // the epoch in GMT, e.g. 86400000 becomes 1970-01-02 00:00 GMT.
                    engine.assign(column, doubleData);
                    // if this field is calendar representation we have to convert it to date
                    if (Value.isCalendarRepresentation(fields.getFieldTypeAt(i)))
                        engine.eval(column + "<-as.POSIXct(" + column + " / 1000, origin = \"1970-01-01\", tz = \"GMT\")");
                } else {
                    int j = 0;
                    for (IRPTRecord record : data) {
                        stringData[j++] = record.getStringFieldValueAt(i);
                    }
                    engine.assign(column, stringData);
                }
            }

            // The columns keep their own names inside the data frame, so the temporary vectors can
            // be removed afterwards.
            engine.eval(name + " <- data.frame(" + UtilityFunctions.listToString(columns, ", ") + ")");

            if (userDefinedFilters != null) {
                for (int i = 0; i < userDefinedFilters.length; ++i) {
                    // Null entries are skipped but i still advances, so attribute names follow
                    // array positions, e.g. filters {null, "x"} give only "selection1".
                    if (userDefinedFilters[i] == null)
                        continue;

                    // escape the filter text so it stays inside the R string literal
                    String filter = userDefinedFilters[i].replace("\\", "\\\\").replace("\"", "\\\"");
                    // After escaping, a filter a"b is stored as the R string "a\"b".
                    engine.eval("attr(" + name + ", \"selection" + i + "\") <- \"" + filter + "\"");
                }
            }

            // time do cleanup
            cleanupVariables(columns.toArray(new String[columns.size()]));
        }
    }

    /**
     * Slashes are removed, '&' and '@' become '_', and a non-letter start gets a prefix, e.g.
     * "2x&y" becomes "Column_2x_y".
     */
    private static String toColumnName(Object field) {
        String result = String.valueOf(field).replace("/", "").replace('&', '_').replace('@', '_');

        // column names have to start with a letter
        if (!Character.isAlphabetic(result.charAt(0)))
            result = "Column_" + result;

        return result;
    }

    /**
     * Wraps specified script into main fn and copy results of evaluating 
     * supplied variables into global (Rengine's) namespace.
     *
     * @param script the script to wrap
     * @param results names of vars to copy into global namespace
     * @return wrapped script
     */
    public static String prepareScript(String script, String... results) {
        // For prepareScript("x<-1", "x") the result is "main <- function() {\nx<-1\nassign(\"x\",
        // x, envir=.GlobalEnv) \n\n}\n". Without the assign lines, values would be lost when main
        // returns.
        String variables = "";
        for (String result : results) {
            variables += "assign(\"" + result + "\", " + result + ", envir=.GlobalEnv) \n";
        }

        String content = "main <- function() {\n" +
                script.replaceAll("\r\n", "\n") + "\n" +
                variables + "\n" +
                "}\n";

        return content;
    }

    public static boolean executePreparedScript(String script) {
        return executePreparedScript(script, true);
    }

    /**
     * Runs previously prepared script in the engine.
     * Function main in the script is also called.
     *
     * @param script the prepared script
     * @param removeAllSourceVars whether all variables are removed afterwards
     * @return true if no error was reported by the engine
     */
    public static boolean executePreparedScript(String script, boolean removeAllSourceVars) {
        Rengine engine = getMainEngine();
        assertEngineLocked(engine);

        // The flag is cleared first so an error from an earlier run on this thread cannot make
        // this run fail.
        clearError();
        engine.eval(script);
        // The first eval only defines main, and this call runs the script body.
        engine.eval("main()");

        // With no exceptions this also removes main and every variable the script copied to the
        // global environment.
        if (removeAllSourceVars)
            cleanupAllVariables();

        return !wasErrorHappen();
    }

    /**
     * Removes specified variables from engine's global namespace.
     * @param names names of the variables to remove
     */
    public static void cleanupVariables(String... names) {
        Rengine engine = getMainEngine();
        assertEngineLocked(engine);

        // For names a and b this builds c("a","b").
        String vector = "c(\"" + UtilityFunctions.arrayToString(names, "\",\"") + "\")";
        engine.eval("rm(list = " + vector + ")");
    }

    /**
     * Removes all variables from the global Rengine's namespace
     * except the specified ones.
     */
    public static void cleanupAllVariables(String... except) {
        Rengine engine = getMainEngine();
        assertEngineLocked(engine);

        // For except {"df"} the command is rm(list = ls()[! ls() %in% c("df")]). With no
        // exceptions it is rm(list = ls()).
        String condition = except.length > 0 ?
                "[! ls() %in% c(\"" + UtilityFunctions.arrayToString(except, "\",\"") + "\")]" : "";
        engine.eval("rm(list = ls()" + condition + ")");
    }

    /**
     * Each named column of the data frame is matched to metadata by name, and unknown or
     * unconvertible columns are logged and skipped. Returns null when no column is converted, e.g.
     * for a frame with no names.
     */
    public static List<FieldsContainer> getFieldsContainersFromDataFrame(RVector records, IFieldsMetaData metadata) {
        List<FieldsContainer> result = null;
        Vector fields = records.getNames();

        for (int i = 0; i < fields.size(); ++i) {
            String name = (String)fields.get(i);
            IFieldMetaData field = metadata.getFieldMetaDataById(name);
            if (field == null) {
                GlobalSystem.getLogFacility().error().write("Field " + name + " is not known, skipping", new Exception());
                continue;
            }

            boolean isDateTime = Value.isCalendarRepresentation(field.getType());

            REXP expression = records.at(i);
            if (expression.getType() == REXP.XT_FACTOR) {
                // categorical value
                RFactor useCases = expression.asFactor();
                // The first converted column fixes the number of containers, and later columns are
                // read by that count.
                result = ensureContainers(result, useCases.size());

                for (int j = 0; j < result.size(); ++j) {
                    FieldsContainer container = result.get(j);
                    container.setFieldValue(name, useCases.at(j));
                }
            } else {
                // assume that it is continuous values
                double[] useCases = expression.asDoubleArray();
                if (useCases == null) {
                    GlobalSystem.getLogFacility().error().write("Field " + name + " has unsupported value (" + expression + "), skipping", new Exception());
                    continue;
                }

                result = ensureContainers(result, useCases.length);

                for (int j = 0; j < result.size(); ++j) {
                    FieldsContainer container = result.get(j);
                    double value = useCases[j];
                    // Reverses put's conversion from seconds back to milliseconds, e.g. 86400.0
                    // becomes 86400000.0.
                    if (isDateTime)
                        value *= 1000;

                    container.setFieldValue(name, value);
                }
            }
        }

        return result;
    }

    /**
     * Creates desiredSize empty containers only on the first call, and later calls return the list
     * unchanged whatever the size.
     */
    private static List<FieldsContainer> ensureContainers(List<FieldsContainer> records, int desiredSize) {
        if (records == null) {
            records = new ArrayList<FieldsContainer>(desiredSize);
            for (int i = 0; i < desiredSize; ++i) {
                records.add(new FieldsContainer());
            }
        }

        return records;
    }

    private static void assertEngineLocked(Rengine engine) {
        if (!Thread.holdsLock(engine))
            throw new IllegalStateException("All group R calls should be synchronized by engine outside");
    }

    /**
     * Creates the thread's flag lazily on the first error.
     */
    public static void setError() {
        MutableBoolean errorValue = errorFlag.get();
        if (errorValue != null)
            errorValue.setValue(true);
        else
            errorFlag.set(new MutableBoolean(true));
    }

    public static void clearError() {
        errorFlag.remove();
    }

    /**
     * Reading a raised flag also clears it, so a second call with no new error returns false.
     */
    public static boolean wasErrorHappen() {
        MutableBoolean errorValue = errorFlag.get();
        boolean result = errorValue != null && errorValue.getValue();
        if (result)
            clearError();

        return result;
    }
}
