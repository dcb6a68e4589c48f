/*
 * Parses and builds metadata file names of the form version-type.xml; IInfo exposes the parsed
 * version, wire version and one of the three types.
 */
package com.zalrizo.eltrader.engine.fix;

interface IFilenameParser {

    String TYPE_COMMENTS = "Comments";
    String TYPE_FIELDS   = "Fields";
    String TYPE_MESSAGES = "Messages";

    interface IInfo {
        String getVersion();
        String getWiredProtocolVersion();
        String getType();
    }

    IInfo parseShortFilename( String filename );
    String extractWireProtocolVersion( String filename );
    String buildShortFilename( String version, String type );
}
