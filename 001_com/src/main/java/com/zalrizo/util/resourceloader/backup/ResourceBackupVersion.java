/*
 * Holds a version id and a millisecond timestamp, both fixed at construction, with Long.MIN_VALUE
 * meaning there is no timestamp. toString renders the pair as [id/time].
 */
package com.zalrizo.util.resourceloader.backup;

import com.zalrizo.util.GlobalSystem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ResourceBackupVersion implements IResourceBackupVersion
{

    /**
     * Value that means that there is no any timestamp.
     */
    private static final long NO_TIMESTAMP = Long.MIN_VALUE;

    /**
     * Month, day and four-digit year, followed by a 12-hour clock with an AM/PM marker.
     */
    private static final String DATE_FORMAT_PATTERN = "MM.dd.yyyy hh:mm:ss a";

    private String versionId;

    private long timestamp;

    public ResourceBackupVersion( String id, long ts )
    {
        versionId = id;
        timestamp = ts;
    }

    public ResourceBackupVersion( String id )
    {
        // Creates a version whose hasTimestamp returns false.
        this( id, NO_TIMESTAMP );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalrizo.util.resourceloader.backup.IResourceBackupVersion#getId()
     */
    @Override
    public String getId()
    {
        return versionId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalrizo.util.resourceloader.backup.IResourceBackupVersion#getTimestamp()
     */
    @Override
    public long getTimestamp()
    {
        return timestamp;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalrizo.util.resourceloader.backup.IResourceBackupVersion#hasTimestamp()
     */
    @Override
    public boolean hasTimestamp()
    {
        // Only the exact sentinel counts as missing, so 0 and every other negative value are
        // treated as real timestamps.
        return timestamp != NO_TIMESTAMP;
    }
    
    @Override
	public String toString( ) 
    {
    	// A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
    	// time zone comes from GlobalSystem rather than the JVM default.
    	DateFormat formatter = new SimpleDateFormat( DATE_FORMAT_PATTERN );
        formatter.setTimeZone( GlobalSystem.getLocalTimeZone() );
    	return "["+versionId+"/"+formatter.format(new Date(getTimestamp()))+"]";
    	
	}

}
