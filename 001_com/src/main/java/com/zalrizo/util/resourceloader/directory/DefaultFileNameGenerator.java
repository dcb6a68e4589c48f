/*
 * Turns a String resource name into a file name by first converting it to a non-spaced form and
 * then normalizing it, both through UtilityFunctions.
 */
package com.zalrizo.util.resourceloader.directory;

import com.zalrizo.util.UtilityFunctions;

public class DefaultFileNameGenerator implements IFileNameGenerator<String>
{

    @Override
    public String getFileName( String resourceName )
    {
        return getFileNameImpl( resourceName );
    }

    /**
     * getFileName always routes through this overridable method, so a subclass override changes
     * the name getFileName returns.
     */
    protected String getFileNameImpl( String resourceName )
    {
        return generateFileName(resourceName);
    }

    @Override
    public Class<String> getIdentifierClass( )
    {
        return String.class;
    }

    public static String generateFileName( String resourceName )
    {
        return UtilityFunctions.normalizeFileName( UtilityFunctions.convertToNonSpaced( resourceName ) );
    }
    
}
