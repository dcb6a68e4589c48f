package com.zalrizo.util.resourceloader.backup;

/**
 * Identifies one backup slot by its reused name id, optionally stamped with the time it was last
 * filled.
 */
public interface IResourceBackupVersion
{

    String getId( );

    /**
     * Get timestamp for version or {@value Long#MIN_VALUE} if no.
     * 
     * @return
     */
    long getTimestamp( );

    boolean hasTimestamp( );
}
