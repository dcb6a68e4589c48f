/*
 * Holds protocol version entries read from the ProtocolVersion elements of an XML document, each
 * giving a wire version and paths to the comments, fields, messages and FIXML resources. The map
 * and the XML are changed together: adding a version builds resource paths through the filename
 * parser and appends a matching element, and removing one deletes both the map entry and the
 * matching elements. Lookups for an unknown version return null instead of throwing.
 */
package com.zalrizo.eltrader.engine.fix;

import com.zalrizo.util.log.ILogFacility;
import com.zalrizo.util.xml.XMLData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class FIXExplicitElementPVEntries implements IFIXProtocolVersionEntries {
    /**
     * Returned by getEntry for unknown versions, so every getter yields null rather than throwing
     * NullPointerException.
     */
    private static final Entry EMPTY_ENTRY = new Entry(null, null, null, null, null);

    /**
     * Builds the short resource filenames and derives wire versions for added versions.
     */
    private final IFilenameParser filenameParser = new FilenameParser();
    private final XMLData xmlData;
    private final String resourceFolder;

    /**
     * Map protocol version entries in insertion order (linked).
     * Keys: protocol versions in human readable form.
     * Values: entries.
     */
    private final Map<String, Entry> entries;

    /**
     * Reads the protocol version entries from the "ProtocolVersion" elements
     */
    public FIXExplicitElementPVEntries(XMLData xmlData, String resourceFolder, ILogFacility logFacility) {
        this.xmlData = xmlData;
        this.resourceFolder = resourceFolder;
        entries = new LinkedHashMap<String, Entry>();

        // Elements without a version attribute are logged and skipped, and the version value "all"
        // is ignored.
        Iterator itr = xmlData.getDocumentPartsByTagName("ProtocolVersion");
        while (itr.hasNext()) {
            XMLData data = (XMLData) itr.next();
            String version = data.getAttributeStringValue("version", null);
            if (version == null) {
                logFacility.error().write("Attribute \"version\" not found in " + data);
                continue;
            }

            if (version.equals("all")) {
                continue;
            }

            // The wire version defaults to the version itself when the attribute is absent.
            String wireProtocolVersion = data.getAttributeStringValue("wireProtocolVersion", version);
            String commentsResource = data.getAttributeStringValue("commentsResource", null);
            String fieldsResource = data.getAttributeStringValue("fieldsResource", null);
            String messagesResource = data.getAttributeStringValue("messagesResource", null);
            String fixmlResource = data.getAttributeStringValue("fixmlResource", null);

            // A repeated version replaces the earlier entry's values; LinkedHashMap keeps the key
            // in its first insertion position.
            entries.put(version, new Entry(wireProtocolVersion, commentsResource, fieldsResource, messagesResource, fixmlResource));
        }
    }

    public Set<String> getAllSupportedVersions() {
        // Read-only view that reflects later additions and removals.
        return Collections.unmodifiableSet(entries.keySet());
    }

    /**
     * @param protocolVersion protocol version in human readable form
     * @return wire protocol version
     */
    public String getWireProtocolVersion(String protocolVersion) {
        // An unknown version gives null through the empty entry.
        Entry e = getEntry(protocolVersion);
        return e.wireProtocolVersion_;
    }

    /**
     * @param protocolVersion protocol version in human readable form
     * @return comments resource
     */
    public String getCommentsResource(String protocolVersion) {
        Entry e = getEntry(protocolVersion);
        return e.commentsResource_;
    }

    /**
     * @param protocolVersion protocol version in human readable form
     * @return fields resource
     */
    public String getFieldsResource(String protocolVersion) {
        Entry e = getEntry(protocolVersion);
        return e.fieldsResource_;
    }

    /**
     * @param protocolVersion protocol version in human readable form
     * @return messages resource
     */
    public String getMessagesResource(String protocolVersion) {
        Entry e = getEntry(protocolVersion);
        return e.messagesResource_;
    }

    /**
     * @param protocolVersion protocol version in human readable form
     * @return FIXML resource
     */

    public String getFixmlResource(String protocolVersion) {
        Entry e = getEntry(protocolVersion);
        return e.fixmlResourse_;
    }

    public void removeProtocolVersion(String version) {
        // The conditions map selects the ProtocolVersion elements whose version attribute equals
        // the removed version.
        entries.remove(version);

        Map conditions = new HashMap();
        conditions.put("version", version);
        xmlData.removeChildNode("ProtocolVersion", conditions);
    }

    public void addProtocolVersion(String version) {
        // Added versions get no FIXML resource, and their element is written without a
        // fixmlResource attribute.
        String wireProtocolVersion = filenameParser.extractWireProtocolVersion(version);
        String commentsResource = buildResourcePath(version, "Comments");
        String fieldsResource = buildResourcePath(version, "Fields");
        String messagesResource = buildResourcePath(version, "Messages");

        entries.put(version, new Entry(wireProtocolVersion, commentsResource, fieldsResource, messagesResource, null));
        Element element = xmlData.createNewElement("ProtocolVersion");
        XMLData data = new XMLData(element);
        data.setAttributeValue("version", version);
        data.setAttributeValue("wireProtocolVersion", wireProtocolVersion);
        data.setAttributeValue("commentsResource", commentsResource);
        data.setAttributeValue("fieldsResource", fieldsResource);
        data.setAttributeValue("messagesResource", messagesResource);
        xmlData.addData(data);
    }

    private String buildResourcePath(String version, String typeToken) {
        // The folder is prefixed as it is, with no separator added between it and the filename.
        return resourceFolder + filenameParser.buildShortFilename(version, typeToken);
    }

    private Entry getEntry(String protocolVersion) {
        Entry e = entries.get(protocolVersion);
        if (e == null) {
            e = EMPTY_ENTRY;
        }

        return e;
    }

    /**
     * Immutable holder for one version's wire version and resource paths; any of them may be null.
     */
    static class Entry {
        final String commentsResource_;
        final String messagesResource_;
        final String fieldsResource_;
        final String fixmlResourse_;
        final String wireProtocolVersion_;

        Entry(String wireProtocolVersion, String commentsResource, String fieldsResource, String messagesResource, String fixmlResourse) {
            wireProtocolVersion_ = wireProtocolVersion;
            commentsResource_ = commentsResource;
            fieldsResource_ = fieldsResource;
            messagesResource_ = messagesResource;
            fixmlResourse_ = fixmlResourse;
        }
    }
}
