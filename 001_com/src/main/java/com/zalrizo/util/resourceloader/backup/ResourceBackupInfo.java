/*
 * Keeps, for each named workspace, an ordered list of backup versions whose ids come from a fixed
 * pool of version names, with the oldest first and the newest last. setXMLConfig loads the records
 * from XML. addOneVersionToOrder, removeVersionFromOrder, removeEntityRecord and
 * changeNameForEntityRecord change them in place, and toXML writes them back. All of these share
 * the workspaceVersions map, which the two-argument constructor creates, so that constructor must
 * run first. findVersion is the id lookup shared by the add and remove paths.
 */
package com.zalrizo.util.resourceloader.backup;

import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The following protocol applies to all operations:
 * 
 * Whenever we add object to version order, we change the timestamp of it. When the order is full, the oldest entry is removed and its name is reused for the new one.
 * 
 * In this way we maintain the rotation of names and first is always oldest. Use {@link #addOneVersionToOrder(String)} when You create backup and then get latest backup from
 * order. It the add operation reaches limit of maximum backups, it removes the oldest and whole algorithm goes in circle.
 * 
 * Use {@link #removeEntityRecord(String)} to drop the whole version order of an entity.
 * 
 * To revert a single version of a particular workspace use {@link #removeVersionFromOrder(String, String)} and add it again by
 * {@link #addOneVersionToOrder(String)}.
 * 
 */
public class ResourceBackupInfo implements IResourceBackupInfo
{

    private static final String workspacesTagName = "Workspaces";

    private static final String workspaceTagName = "Workspace";

    private static final String nameAttributeName = "name";

    private static final String versionOrderAttributeName = "versionOrder";

    private static final String versionTagName = "Version";

    private static final String idAttributeName = "id";

    private static final String timestampAttributeName = "timestamp";

    private static final String dateTimeAttributeName = "dateTime";

    /**
     * Pool of ids handed out in order. Once an order holds as many entries as the pool, the id of
     * its oldest entry is reused instead of a new one.
     */
    private String[] versionNames;

    /**
     * Maps a workspace name to its version order, where index 0 is the oldest version and the last
     * index the newest. The stored lists are live and are changed in place.
     */
    private Map<String, List<IResourceBackupVersion>> workspaceVersions;

    /**
     * Used only to word the exception messages.
     */
    private String entityKind;

    /**
     * The delegation has to come first because it creates the map that setXMLConfig clears and
     * fills.
     */
    public ResourceBackupInfo( String entityKind, String[] versionOrder, XMLData xml )
    {
        this( entityKind, versionOrder );
        setXMLConfig( xml );
    }

    public void setXMLConfig( XMLData xml )
    {
        // Loading replaces every record, so workspaces that are not in the XML are dropped. If a
        // name appears twice, only the last element's order is kept because put overwrites.
        workspaceVersions.clear();
        for ( XMLData workspaceElement : xml.getChildrenByTagName( workspaceTagName ) )
        {
            List<IResourceBackupVersion> verOrder;

            /*
             * Versions without a stored timestamp (0) are created without timestamp. Without Version children the versionOrder attribute is read instead.
             */
            XMLData[] versions = workspaceElement.getChildrenByTagName( versionTagName );
            // Version children take precedence over the versionOrder attribute. toXML writes only
            // children, so the attribute is read only when a workspace element has none.
            if ( versions.length > 0 )
            {
                verOrder = new ArrayList<IResourceBackupVersion>( versions.length );
                for ( XMLData versionElement : versions )
                {
                    String versionId = versionElement.getAttributeStringValue( idAttributeName );
                    long timestamp = versionElement.getAttributeLongValue( timestampAttributeName, 0 );
                    // A missing or zero timestamp gives a version whose hasTimestamp is false, so
                    // a stored timestamp of exactly 0 comes back as no timestamp.
                    verOrder.add( timestamp == 0 ? new ResourceBackupVersion( versionId ) : new ResourceBackupVersion( versionId, timestamp ) );
                }
            }
            else
            {
                // A missing attribute yields an empty array, which still registers the workspace
                // with an empty order.
                String[] versionOrder = workspaceElement.getAttributeArrayValue( versionOrderAttributeName, EmptyArrays.STRING_ARRAY );
                verOrder = new ArrayList<IResourceBackupVersion>( versionOrder.length );
                for ( String re : versionOrder )
                {
                    verOrder.add( new ResourceBackupVersion( re ) );
                }
            }

            workspaceVersions.put( workspaceElement.getAttributeStringValue( nameAttributeName ), verOrder );
        }
    }

    /**
     * 
     * @param entityKind
     * @param versions_
     */
    public ResourceBackupInfo( String entityKind, String[] versions_ )
    {
        this.entityKind = entityKind;
        this.versionNames = versions_;
        workspaceVersions = new HashMap<String, List<IResourceBackupVersion>>();
    }

    @Override
    public XMLData toXML()
    {
        XMLData result = new XMLData();
        result.setDocumentRoot( result.createNewElement( workspacesTagName ) );
        // HashMap key order is unspecified, so the Workspace elements may come out in a different
        // order between calls.
        for ( String name : workspaceVersions.keySet() )
        {
            XMLData workspaceEl = new XMLData();
            workspaceEl.setDocumentRoot( workspaceEl.createNewElement( workspaceTagName ) );
            workspaceEl.setAttributeValue( nameAttributeName, name );

            List<IResourceBackupVersion> verOrder = workspaceVersions.get( name );
            // An empty order writes a Workspace element with no children, which setXMLConfig reads
            // back as an empty order.
            if ( verOrder != null && !verOrder.isEmpty() )
            {
                for ( IResourceBackupVersion ver : verOrder )
                {
                    XMLData versionEl = new XMLData();
                    versionEl.setDocumentRoot( result.createNewElement( versionTagName ) );
                    versionEl.setAttributeValue( idAttributeName, ver.getId() );
                    // Versions without a timestamp get only the id attribute. The dateTime
                    // attribute written below is never read back by setXMLConfig.
                    if ( ver.hasTimestamp() )
                    {
                        long ts = ver.getTimestamp();
                        versionEl.setAttributeValue( timestampAttributeName, ts );
                        /*
                         * Human readable form of the timestamp.
                         */
                        versionEl.setAttributeValue( dateTimeAttributeName, new Date( ts ).toString() );
                    }
                    workspaceEl.addData( versionEl );
                }
            }
            result.addData( workspaceEl );
        }
        return result;
    }

    public List<IResourceBackupVersion> removeEntityRecord( String name )
    {
        // Returns the list that was stored, not a copy. An unknown name throws instead of
        // returning null.
        List<IResourceBackupVersion> verOrder = workspaceVersions.remove( name );
        if ( verOrder == null )
        {
            throw new IllegalStateException( "Unknown " + entityKind + " name: " + name );
        }
        return verOrder;
    }

    public void changeNameForEntityRecord( String oldName, String newName )
    {
        // An unknown old name throws before anything changes. An existing record under newName is
        // overwritten.
        List<IResourceBackupVersion> verOrder = removeEntityRecord( oldName );
        workspaceVersions.put( newName, verOrder );
    }

    public void removeVersionFromOrder( String name, String ver )
    {
        List<IResourceBackupVersion> verOrder = workspaceVersions.get( name );
        if ( verOrder == null )
        {
            throw new IllegalStateException( "Unknown " + entityKind + " name: " + name );
        }
        // The lookup compares ids through UtilityFunctions.eq, and the exact object found is
        // removed, so only the first version with that id goes.
        IResourceBackupVersion toRemove = findVersion( name, ver );
        if ( toRemove == null )
        {
            throw new IllegalStateException( "Version order for " + entityKind + " " + name + " does not contain version " + ver
                    + " that is to be removed." );
        }
        verOrder.remove( toRemove );
    }

    public IResourceBackupVersion addOneVersionToOrder( String name )
    {
        List<IResourceBackupVersion> verOrder = workspaceVersions.get( name );
        if ( verOrder == null )
        {
            verOrder = new ArrayList<IResourceBackupVersion>();
        }

        IResourceBackupVersion nextVersion = null;
        // While the order is shorter than the pool, the first pool id not yet in the order is
        // used. Example: with pool {A, B, C} and order [B], A is free, so the order becomes [B, A]
        // with A stamped now.
        if ( verOrder.size() < versionNames.length )
        {
            int index = 0;
            for ( ; index < versionNames.length; index++ )
            {
                // findVersion reads the map, not this local list. For a name not yet stored it
                // returns null, so the first pool id is taken.
                if ( findVersion( name, versionNames[index] ) != null )
                {
                    // This version is already used in the order. Try next.
                    continue;
                }
                break;
            }
            // Reached only when every pool id is found in the order while the order is still
            // shorter than the pool.
            if ( index >= versionNames.length )
            {
                throw new IllegalStateException( "Inconsistent state in " + getClass().getName() + ": name=" + name + "; order="
                        + UtilityFunctions.listToString( verOrder, "," ) + "; versions_=" + Arrays.toString( versionNames ) );
            }
            nextVersion = createVersionNow( versionNames[index] );

            verOrder.add( nextVersion );
        }
        else
        {
            /*
             * We reached end of the circle so we have to reuse the tag of oldest entry.
             */
            IResourceBackupVersion oldest = verOrder.remove( 0 );
            // Example: with pool {A, B, C}, order [A, B, C] becomes [B, C, A], with a fresh
            // timestamp on A. An empty pool also lands here, and remove(0) on the empty order
            // throws IndexOutOfBoundsException.
            nextVersion = createVersionNow( oldest.getId() );

            verOrder.add( nextVersion );
        }

        // Needed for a name seen for the first time, whose new list is not in the map yet. For a
        // known name it stores the same list again.
        workspaceVersions.put( name, verOrder );

        // This is always nextVersion, the element just appended.
        return verOrder.get( verOrder.size() - 1 );
    }

    @Override
    public List<IResourceBackupVersion> getVersionOrder( String name )
    {
        List<IResourceBackupVersion> verOrder = workspaceVersions.get( name );
        // A shallow copy, so callers may reorder or trim it without touching the record, but the
        // version objects themselves are shared.
        return verOrder != null ? new ArrayList<IResourceBackupVersion>( verOrder ) : null;
    }

    @Override
    public IResourceBackupVersion getLatestVersion( String name )
    {
        List<IResourceBackupVersion> verOrder = workspaceVersions.get( name );
        // The newest version is the last element. A missing record and an empty record both give
        // null.
        if ( verOrder == null || verOrder.isEmpty() )
        {
            return null;
        }
        return verOrder.get( verOrder.size() - 1 );
    }

    private IResourceBackupVersion findVersion( String name, String version )
    {
        List<IResourceBackupVersion> verOrder = workspaceVersions.get( name );
        // Returns null for an unknown name or an empty order, and otherwise the first version
        // whose id matches.
        if ( verOrder == null || verOrder.isEmpty() )
        {
            return null;
        }
        for ( IResourceBackupVersion ver : verOrder )
        {
            if ( UtilityFunctions.eq( version, ver.getId() ) )
            {
                return ver;
            }
        }
        return null;
    }

    private static IResourceBackupVersion createVersionNow( String id )
    {
        // Stamps the version with the current wall-clock time in milliseconds, which is what makes
        // later entries newer than earlier ones.
        return new ResourceBackupVersion( id, System.currentTimeMillis() );
    }

}
