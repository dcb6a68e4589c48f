/*
 * Parses and builds short metadata file names of the form version-type.xml, where the type is one
 * of the three constants of IFilenameParser.
 */
package com.zalrizo.eltrader.engine.fix;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class FilenameParser implements IFilenameParser {

    private static final String servicePackRegex = "(SP\\d)?";

    /**
     * The base version, with an optional service pack, is captured first; an optional suffix
     * starting with a dash may follow.
     */
    private static final String versionRegex = "(FIXT?\\.\\d+\\.\\d+" + servicePackRegex + ")(-.*)?";

    private static final String shortFilenameRegex =
              "("+versionRegex+")" + 
               "-" +
               "(" + Pattern.quote(TYPE_COMMENTS) +"|"+ Pattern.quote(TYPE_FIELDS) +"|"+ Pattern.quote(TYPE_MESSAGES) + ")" +
               "\\.xml";

    private final Pattern shortFilenamePattern = Pattern.compile( shortFilenameRegex );
    private final Pattern versionPattern = Pattern.compile( versionRegex );

    @Override
    public IInfo parseShortFilename(String filename) {
        Matcher matcher = shortFilenamePattern.matcher( filename );
        if( !matcher.matches() )
            return null;

        // In the full pattern, group 1 is the version with its suffix, group 2 the base version
        // and group 5 the type. For example, FIX.5.0SP2-custom-Fields.xml gives FIX.5.0SP2-custom,
        // FIX.5.0SP2 and Fields.
        return new IInfo() {
            @Override
            public String getVersion() {
                return matcher.group(1);
            }

            @Override
            public String getWiredProtocolVersion() {
                return matcher.group(2);
            }

            @Override
            public String getType() {
                return matcher.group(5);
            }
        };
    }

    @Override
    public String extractWireProtocolVersion(String filename) {
        Matcher matcher = versionPattern.matcher( filename );
        // Returns null for a non-matching name; otherwise the base version without its suffix goes
        // through FIX.replaceFix50WireVersion.
        return matcher.matches() ? FIX.replaceFix50WireVersion(matcher.group(1)) : null;
    }

    @Override
    public String buildShortFilename(String version, String type) {
        // Inverse of the short form, so FIX.4.4 and Fields give FIX.4.4-Fields.xml.
        return version + "-" + type + ".xml";
    }

}
