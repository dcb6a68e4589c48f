/*
 * Supplies property lines to the loader and logs events to standard output with a timestamp and
 * tag. When built with lines, every source request returns that same array; otherwise the source
 * is read as a file path in the platform charset.
 */
package com.zalrizo.properties;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.Date;

public class DefaultPropertiesController implements PropertiesController {

    private final String[] lines;

    public DefaultPropertiesController() {
        // The cast passes null as the varargs array itself, so lines stays null and sources are
        // read from files.
        this((String[]) null);
    }

    public DefaultPropertiesController(String... lines) {
        this.lines = lines;
    }

    @Override
    public void log(String tag, String message) {
        System.out.format("%s [%s]: %s%n", new Date(), tag, message);
    }

    @Override
    public String[] getPropertiesAsStrings(String source) {
        if (lines != null) {
            return lines;
        }
        try {
            return Files.readAllLines(FileSystems.getDefault().getPath(source), Charset.defaultCharset()).toArray(new String[]{});
        } catch (IOException ioe) {
            throw new IllegalStateException(ioe.toString());
        }
    }
}
