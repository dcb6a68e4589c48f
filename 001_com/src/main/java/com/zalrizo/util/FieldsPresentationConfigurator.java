/*
 * Saves and loads a map of String names to String presentation values as a Configurator property
 * set. Saving turns spaces in keys into underlines and loading turns them back. A "directory"
 * protocol in the resource path selects the directory form of save or load instead of the
 * single-file one.
 */
package com.zalrizo.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FieldsPresentationConfigurator {

    public static void savePresentationData(Map config, String fileName)
            throws BadConfigFileException {
        Configurator config_ = new Configurator();
        for (Iterator i = config.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            String value = (String) config.get(key);
            // Entries whose value equals their key are not written, so after a round trip those
            // keys are absent from the loaded map. Keys and values must be Strings, or the casts
            // throw ClassCastException.
            if (!key.equals(value)) {
                config_.setPropertyValue(UtilityFunctions
                        .convertSpacesToUnderlines(key), value);
            }
        }
        try {
            ResourceLoader.ResourcePath rp = new ResourceLoader.ResourcePath(fileName);
            String path = rp.getPath();
            if (rp.getProtocol().equalsIgnoreCase("directory")) {
                config_.saveToDirectory(path);
            } else {
                config_.save(path);
            }
        } catch (Exception e) {
            // Any failure to build the path or write is logged before being rethrown as
            // BadConfigFileException.
            GlobalSystem.getLogFacility().error().write(e);
            throw new BadConfigFileException(e);
        }
    }

    public static Map loadPresentationData(String fileFullName) {
        Configurator config_ = null;
        HashMap config = null;
        try {
            config_ = new Configurator();
            try {
                ResourceLoader.ResourcePath rp = new ResourceLoader.ResourcePath(fileFullName);
                String path = rp.getPath();
                if (rp.getProtocol().equalsIgnoreCase("directory")) {
                    config_.loadFromDirectory(path);
                } else {
                    config_.load(path);
                }
            } catch (Exception e) {
                // The inner catch turns any load failure into BadConfigFileException, and the
                // outer catch turns that into an empty map. An unreadable file therefore yields an
                // empty map rather than an exception.
                GlobalSystem.getLogFacility().error().write(e);
                throw new BadConfigFileException(e);
            }
            config = new HashMap(config_.size(),1);
            for (Iterator i = config_.keys(); i.hasNext();) {
                String key = (String) i.next();
                String value = (String) config_.get(key);
                config.put(UtilityFunctions.convertUnderlinesToSpaces(key),
                        value);
            }
        } catch (BadConfigFileException e) {
            config = new HashMap(1,1);

        }
        return config;
    }

}
