/*
 * Each test hands a command line to the parser, sets the option metadata (name to {argCount,
 * required}) and checks values, flags, defaults, errors, or the syntax generated from the same
 * map.
 */
package com.zalrizo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * CmdArgParser reads the command lines the mains build: {argCount, required} per option.
 */
public class CmdArgParserTest {

    /**
     * LinkedHashMap keeps insertion order, and generateValidSyntax lists options in that order:
     * bootstrapDataFile takes one value and is required, mode takes one value and is optional, h
     * takes none and is optional.
     */
    private static Map<String, int[]> daemonOptions() {
        Map<String, int[]> meta = new LinkedHashMap<String, int[]>();
        meta.put("bootstrapDataFile", new int[] { 1, 1 });
        meta.put("mode", new int[] { 1, 0 });
        meta.put("h", new int[] { 0, 0 });
        return meta;
    }

    @Test
    public void parsesOptionsWithAndWithoutValues() {
        // The options come in a different order from the metadata; parsing is by name, not
        // position.
        CmdArgParser parser = new CmdArgParser(new String[] { "-bootstrapDataFile", "cfg/boot.xml", "-h", "-mode", "restart" });
        parser.setValidOptionMetaData(daemonOptions());

        // isValid is read after setValidOptionMetaData; the errors string serves as the failure
        // message.
        assertTrue(parser.getErrorsString(), parser.isValid());
        assertEquals("cfg/boot.xml", parser.getOptionValue("bootstrapDataFile"));
        // mode is set, so its value wins over the default "start".
        assertEquals("restart", parser.getOptionValue("mode", "start"));
        assertTrue(parser.isOptionSet("h"));
        // A flag has no value, so the default is given back.
        assertEquals("false", parser.getOptionValue("h", "false"));
    }

    @Test
    public void missingRequiredOptionUnknownOptionAndMissingValueAreErrors() {
        // "-mode" with nothing after it: the errors name both the absent required
        // bootstrapDataFile and mode's missing value, and no value is given back for mode.
        CmdArgParser parser = new CmdArgParser(new String[] { "-mode" });
        parser.setValidOptionMetaData(daemonOptions());
        assertFalse(parser.isValid());
        assertTrue(parser.getErrorsString(), parser.getErrorsString().contains("-bootstrapDataFile"));
        assertTrue(parser.getErrorsString(), parser.getErrorsString().contains("-mode"));
        assertNull(parser.getOptionValue("mode"));

        // An option absent from the metadata, here -verbose, makes the line invalid.
        parser = new CmdArgParser(new String[] { "-bootstrapDataFile", "b.xml", "-verbose" });
        parser.setValidOptionMetaData(daemonOptions());
        assertFalse(parser.isValid());
        assertTrue(parser.getErrorsString(), parser.getErrorsString().contains("-verbose"));
    }

    @Test
    public void anOptionCollectsEveryValueUpToTheNextOption() {
        // The script command passes "-resource script arg1 arg2"; negative numbers stay values.
        CmdArgParser parser = new CmdArgParser(new String[] { "-resource", "run.bsh", "a", "-5", "-debug", "false" });
        Map<String, int[]> meta = new LinkedHashMap<String, int[]>();
        meta.put("resource", new int[] { 1, 0 });
        meta.put("debug", new int[] { 1, 0 });
        parser.setValidOptionMetaData(meta);

        assertTrue(parser.getErrorsString(), parser.isValid());
        // The values run from after -resource up to -debug, so "-5" is kept as a value;
        // getOptionValue gives back only the first.
        assertArrayEquals(new String[] { "run.bsh", "a", "-5" }, parser.getOptionValues("resource"));
        assertEquals("run.bsh", parser.getOptionValue("resource"));
        // The default array is returned for an option that was never given.
        assertArrayEquals(new String[] { "x" }, parser.getOptionValues("missing", new String[] { "x" }));
    }

    @Test
    public void generatesTheValidSyntax() {
        // Each option is preceded by a space; value-taking options get " <value>", and optional
        // ones are bracketed.
        assertEquals(" -bootstrapDataFile <value> [-mode <value>] [-h]", CmdArgParser.generateValidSyntax(daemonOptions()));
    }
}
