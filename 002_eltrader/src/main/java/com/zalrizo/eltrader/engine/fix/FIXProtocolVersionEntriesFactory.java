/*
 * Chooses how protocol versions are discovered. If the FIX metadata defines a metadatasDirectory
 * attribute, it builds folder-based entries that use the resource loader. Otherwise it builds
 * explicit-element entries that get the default filename spec instead. The choice is logged at
 * debug level.
 */
package com.zalrizo.eltrader.engine.fix;

import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.log.ILogFacility;
import com.zalrizo.util.xml.XMLData;

public class FIXProtocolVersionEntriesFactory {

    public static IFIXProtocolVersionEntries newFIXProtocolVersionEntries( XMLData fixMetaData, 
            String defaultFilenameSpec, ResourceLoader resourceLoader, ILogFacility logFacility ) { 

        if( fixMetaData.isAttributeDefined("metadatasDirectory") ) {
            logFacility.debug().write( "FIXProtocolVersionEntriesFactory: using FIXFolderBasedPVEntries" );
            return new FIXFolderBasedPVEntries( fixMetaData, resourceLoader, logFacility );
        }
        else {
            logFacility.debug().write( "FIXProtocolVersionEntriesFactory: using FIXExplicitElementPVEntries" );
            return new FIXExplicitElementPVEntries( fixMetaData, defaultFilenameSpec, logFacility );
        }
    }

}
