package com.zalrizo.util.resourceloader.backup;

import com.zalrizo.util.xml.XMLData;

import java.util.List;

/**
 * Interface of backup information object.
 * 
 */
public interface IResourceBackupInfo
{

    /**
     * Get saved configuration as XML object.
     * 
     * @return
     */
    XMLData toXML();

    /**
     * Get version order for given resource name.
     * 
     * @param name
     * @return copy of the version order or null when there is none for this name
     */
    List<IResourceBackupVersion> getVersionOrder( String name );

    /**
     * Get latest version for given name or null in case when we do not have any backup for this name.
     * 
     * @param name
     * @return
     */
    IResourceBackupVersion getLatestVersion( String name );
}
