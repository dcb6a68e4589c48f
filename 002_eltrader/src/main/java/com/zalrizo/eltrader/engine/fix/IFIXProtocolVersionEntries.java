/*
 * Keeps the set of supported protocol versions, which can be changed, and maps each version to its
 * wire protocol version and its comments, fields, messages and FIXML resources.
 */
package com.zalrizo.eltrader.engine.fix;

import java.util.Set;

public interface IFIXProtocolVersionEntries {

    Set<String> getAllSupportedVersions();
    String getWireProtocolVersion( String version );
    String getCommentsResource( String version );
    String getFieldsResource( String version );
    String getMessagesResource( String version );
    String getFixmlResource( String version );
    void removeProtocolVersion( String version );
    void addProtocolVersion( String version );
}
