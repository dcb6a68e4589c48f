/*
 * Finds the protocol versions that have a comments, fields and messages resource in a metadata
 * directory and derives each version's wire version from its name. The constructor lists the
 * directory, parses each filename into type and version, then drops any version missing one of the
 * three types and logs it. Resource paths are built on demand from the directory and the version,
 * and additions and removals change only the in-memory map.
 */
package com.zalrizo.eltrader.engine.fix;

import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.log.ILogFacility;
import com.zalrizo.util.xml.XMLData;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class FIXFolderBasedPVEntries implements IFIXProtocolVersionEntries {
    /**
     * Parses resource filenames and derives wire versions from version names.
     */
    private final IFilenameParser filenameParser = new FilenameParser();
    private final String metadataDirectory;

    /**
     * Map protocol version entries in insertion order.
     * Keys: protocol versions in human readable form, supported by this config file
     * Values: wire protocol versions.
     */
    private final Map<String, String> wireVersions;

    /**
     * Create empty Protocol Version Entries
     */
    public FIXFolderBasedPVEntries() {
        // With no directory and no versions, every lookup returns null.
        metadataDirectory = "";
        wireVersions = new LinkedHashMap<String, String>();
    }

    /**
     * Collects the protocol versions that have all resources in the metadata directory
     */
    public FIXFolderBasedPVEntries(XMLData xmlData, ResourceLoader rl, ILogFacility logFacility) {
        // The directory comes from the "metadatasDirectory" attribute, spelled as shown.
        metadataDirectory = xmlData.getAttributeStringValue("metadatasDirectory");

        // Only these three resource types are tracked, and a version must have all three to be
        // kept.
        Map<String, Set<String>> typeVersions = new HashMap<String, Set<String>>();
        typeVersions.put("Comments", new HashSet<String>());
        typeVersions.put("Fields", new HashSet<String>());
        typeVersions.put("Messages", new HashSet<String>());

        Set<String> allVersions = new LinkedHashSet<String>();
        // A listing failure yields an empty array, leaving no supported versions.
        String[] resourceNames = listResourceNames(metadataDirectory, rl, logFacility);
        collectVersions(allVersions, typeVersions, resourceNames);
        getRidOfIncompleteVersions(allVersions, typeVersions, logFacility);

        Map<String, String> result = new LinkedHashMap<String, String>();
        // Wire versions are derived from the version names, in the order the versions were first
        // found.
        for (String version : allVersions) {
            result.put(version, extractWireProtocolVersion(version));
        }
        wireVersions = result;
    }

    public Set<String> getAllSupportedVersions() {
        return Collections.unmodifiableSet(wireVersions.keySet());
    }

    /**
     * @param protocolVersion protocol version in human readable form
     * @return wire protocol version
     */
    public String getWireProtocolVersion(String protocolVersion) {
        // Returns null for a version that is not supported.
        return wireVersions.get(protocolVersion);
    }

    /**
     * @param protocolVersion protocol version in human readable form
     * @return comments resource
     */
    public String getCommentsResource(String protocolVersion) {
        return getFullFilename(protocolVersion, "Comments");
    }

    /**
     * @param protocolVersion protocol version in human readable form
     * @return fields resource
     */
    public String getFieldsResource(String protocolVersion) {
        return getFullFilename(protocolVersion, "Fields");
    }

    /**
     * @param protocolVersion protocol version in human readable form
     * @return messages resource
     */
    public String getMessagesResource(String protocolVersion) {
        return getFullFilename(protocolVersion, "Messages");
    }

    /**
     * @param protocolVersion protocol version in human readable form
     * @return FIXML resource
     */

    public String getFixmlResource(String protocolVersion) {
        // This source never provides a FIXML resource.
        return null;
    }

    String getFullFilename(String protocolVersion, String typeToken) {
        String result = null;
        // A path is built only for a known version, as directory, "/" and the short filename;
        // otherwise the result is null.
        if (wireVersions.containsKey(protocolVersion)) {
            result = metadataDirectory + "/" + filenameParser.buildShortFilename(protocolVersion, typeToken);
        }
        return result;
    }

    public void removeProtocolVersion(String version) {
        // Unlike the XML-backed entries, removal does not touch any file or document.
        wireVersions.remove(version);
    }

    public void addProtocolVersion(String version) {
        wireVersions.put(version, extractWireProtocolVersion(version));
    }

    final IFilenameParser.IInfo parse(String filename) {
        return filenameParser.parseShortFilename(UtilityFunctions.getFileName(filename));
    }

    final void collectVersions(Set<String> versions, Map<String, Set<String>> typeVersions, String[] resourceNames) {
        for (String filename : resourceNames) {
            IFilenameParser.IInfo info = parse(filename);
            // Names the parser cannot read are skipped.
            if (info == null) {
                continue;
            }

            typeVersions.get(info.getType()).add(info.getVersion());
            versions.add(info.getVersion());
        }
    }

    /**
     * For each type, versions lacking it are logged and removed; for example, versions {A, B} with
     * Fields only for A log [B] and keep A.
     */
    final void getRidOfIncompleteVersions(Set<String> versions, Map<String, Set<String>> typeVersions, ILogFacility logFacility) {
        for (Map.Entry<String, Set<String>> e : typeVersions.entrySet()) {
            Set<String> t = e.getValue();
            Set<String> tmp = new LinkedHashSet<String>(versions);
            tmp.removeAll(t);
            if (!tmp.isEmpty()) {
                logFacility.warning().write("ignored " + tmp + " due to missing " + e.getKey() + " resource");
            }
            versions.retainAll(t);
        }
    }

    final String extractWireProtocolVersion(String version) {
        return filenameParser.extractWireProtocolVersion(version);
    }

    /**
     * A ResourceLoaderException is logged and an empty array is returned instead.
     */
    static String[] listResourceNames(String metadataDirectory, ResourceLoader rl, ILogFacility logFacility) {
        String[] resourceNames = new String[0];
        try {
            resourceNames = rl.listResourceNames(metadataDirectory);
        } catch (ResourceLoaderException e) {
            logFacility.error().write(e);
        }
        return resourceNames;
    }
}
