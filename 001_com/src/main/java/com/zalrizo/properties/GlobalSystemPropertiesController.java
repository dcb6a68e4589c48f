/*
 * Supplies property lines and logs through GlobalSystem's info log, with the same timestamp and
 * tag layout as the default controller. When built with lines, every source request returns that
 * same array. Otherwise the source is opened with ResourceLoader and read line by line.
 */
package com.zalrizo.properties;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ResourceLoader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GlobalSystemPropertiesController implements PropertiesController {


    private final String[] lines;

    public GlobalSystemPropertiesController() {
        // The cast passes null as the varargs array itself, so lines stays null and sources are
        // read through ResourceLoader.
        this((String[]) null);
    }

    public GlobalSystemPropertiesController(String... lines) {
        this.lines = lines;
    }

    @Override
    public void log(String tag, String message) {
        GlobalSystem.getLogFacility().info().write(String.format("%s [%s]: %s%n", new Date(), tag, message));
    }

    @Override
    public String[] getPropertiesAsStrings(String source) {
        if (lines != null) {
            return lines;
        }
        try {
            // No charset is given to the reader, so the platform default charset decodes the
            // stream.
            BufferedReader rd = new BufferedReader(new InputStreamReader(ResourceLoader.getInputStream(source)));
            List<String> lines = new ArrayList<>();
            String l;
            while ((l = rd.readLine()) != null) {
                lines.add(l);
            }
            return lines.toArray(new String[lines.size()]);
        } catch (Exception ioe) {
            throw new IllegalStateException(ioe.toString());
        }
    }
}
