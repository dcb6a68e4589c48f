/*
 * Builds, from configuration, a map from facility name to a set of valid entity ids read from text
 * files. Each Remove or Retain child element names one file and a list of facilities. The file's
 * ids become a complementable set, negative for Remove and positive for Retain, stored under every
 * listed facility. Files are read once per constructor and reused by name, and an element that
 * lists a facility again replaces the earlier mapping with a warning. After construction the map
 * is only read, by getValidEidsByFacility, which rejects unknown names.
 */
package com.zalrizo.recorddata.entitlement;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.complset.ComplementableSet;
import com.zalrizo.util.complset.SimpleComplementableSet;
import com.zalrizo.util.xml.XMLData;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RDDefaultValidEidsByFacilitySupport implements IRDValidEidsByFacilitySupport {

    static final String ELEM_REMOVE = "Remove";
    static final String ELEM_RETAIN = "Retain";

    static final String ATTR_FACILITIES = "facilities";
    static final String ATTR_FILE = "file";

    /**
     * Opens a named spec file as a byte stream; passing one to the constructor swaps the file
     * source, and DefaultStreamer loads through ResourceLoader.
     */
    public interface IStreamer {

        InputStream open(String filename);
    }

    private final Map<String, ComplementableSet<String>> validEidsByFacility;

    public RDDefaultValidEidsByFacilitySupport(XMLData xmldata, String logSource) {
        this(xmldata, logSource, new DefaultStreamer());
    }

    public RDDefaultValidEidsByFacilitySupport(XMLData xmldata, String logSource, IStreamer streamer) {
        // Both maps live only during construction: one remembers which file each facility got, for
        // the replacement warning, and the other caches parsed files so a file named by several
        // elements is read once.
        Map<String, String> serviceNameToFile = new LinkedHashMap<>();
        Map<String, Set<String>> validEidsBySpecFile = new LinkedHashMap<>();
        validEidsByFacility = new LinkedHashMap<>();
        for (XMLData x : xmldata.getChildElementsAsArrayList()) {
            // Child elements with any other name are ignored.
            switch (x.getName()) {
                case ELEM_REMOVE:
                    parse(logSource, streamer, serviceNameToFile, validEidsBySpecFile, validEidsByFacility, x, true);
                    break;
                case ELEM_RETAIN:
                    parse(logSource, streamer, serviceNameToFile, validEidsBySpecFile, validEidsByFacility, x, false);
                    break;
            }
        }
        GlobalSystem.getLogFacility().debug().write(logSource, validEidsByFacility);
    }

    static void parse(String logSource, IStreamer streamer, Map<String, String> serviceNameToFile,
            Map<String, Set<String>> validEidsBySpecFile, Map<String, ComplementableSet<String>> validEidsByFacility,
            XMLData x, boolean negative) {
        String[] xfacilities = x.getAttributeArrayValue(ATTR_FACILITIES);
        String xfilename = x.getAttributeStringValue(ATTR_FILE);
        // One set is built per element, and the same ComplementableSet instance is stored under
        // each of that element's facilities.
        ComplementableSet<String> eids = SimpleComplementableSet.newInstance(
                getSpecEidsByFilename(validEidsBySpecFile, streamer, xfilename), negative);
        for (String sn : xfacilities) {
            // put returns the facility's previous file, so a repeated facility logs a warning and
            // the later element's set wins.
            String oldSpec = serviceNameToFile.put(sn, xfilename);
            if (oldSpec != null) {
                GlobalSystem.getLogFacility().warning().write(logSource, sn + ": " + xfilename + " replaced " +
                        oldSpec);
            }
            validEidsByFacility.put(sn, eids);
        }
    }

    static Set<String> getSpecEidsByFilename(Map<String, Set<String>> validEidsBySpecFile, IStreamer streamer,
            String filename) {
        Set<String> eids = validEidsBySpecFile.get(filename);
        if (eids == null) {
            eids = new LinkedHashSet<>();
            validEidsBySpecFile.put(filename, eids);
            parse(streamer, filename, eids);
        }
        return eids;
    }

    static void parse(IStreamer streamer, String filename, Set<? super String> eids) {
        // Reads the file as UTF-8, line by line, and try-with-resources closes it; an IOException
        // becomes an unchecked RuntimeException, which aborts construction.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(streamer.open(filename), "UTF-8"))) {
            for (String line; (line = r.readLine()) != null;) {
                // Each line loses any # comment and surrounding whitespace; blank results are
                // skipped, and duplicate ids collapse in the set. Example: "  abc # note" yields
                // "abc".
                line = trim(line);
                if (!line.isEmpty()) {
                    eids.add(line);
                }
            }
        }
        catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    static String trim(String line) {
        final char COMMENT = '#';
        // Cuts at the first #, so an id can never contain that character.
        int i = line.indexOf(COMMENT);
        if (i != -1) {
            line = line.substring(0, i);
        }
        return line.trim();
    }

    @Override
    public ComplementableSet<String> getValidEidsByFacility(String facilityName) {
        ComplementableSet<String> eids = validEidsByFacility.get(facilityName);
        // An unknown facility raises IllegalArgumentException listing the known names, rather than
        // returning null or an empty set.
        if (eids == null) {
            throw new IllegalArgumentException("serviceName <" + facilityName + "> is unknown, valid values are " +
                    validEidsByFacility.keySet());
        }
        return eids;
    }

    static class DefaultStreamer implements IStreamer {

        @Override
        public InputStream open(String filename) {
            // Runtime failures pass through unchanged; any other exception is wrapped in a
            // RuntimeException.
            try {
                return new ByteArrayInputStream(ResourceLoader.load(filename));
            }
            catch (RuntimeException ex) {
                throw ex;
            }
            catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
