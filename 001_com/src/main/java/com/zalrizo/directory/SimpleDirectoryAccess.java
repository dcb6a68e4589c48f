/*
 * Gives string-path access to the directory returned by DirectorySystem.getDirectory(). Each
 * static method splits its argument on "/" into a CompoundName and forwards it to that directory.
 * The listing calls then turn the returned names back into "/"-delimited strings. The directory is
 * fetched again on every call rather than kept in a field, so each request goes to whatever
 * DirectorySystem returns at that moment.
 */
package com.zalrizo.directory;

import javax.naming.CompoundName;

/**
 * Class that provides simple wrapper around the general Directory access
 * implemented by IDirectory.
 */
public class SimpleDirectoryAccess
{
    /**
     * Used both to split incoming paths and to join returned names, so the two directions agree on
     * the separator.
     */
    public static final String NAMES_DELIMETER = "/";

    public static boolean storeResource(String name, IDirectoryResource resource)
        throws DirectoryException
    {
        return DirectorySystem.getDirectory().storeResource(
            DirectorySystem.convertStringToCompoundName(name, NAMES_DELIMETER), resource);
    }

    public static boolean appendResource(String name, IDirectoryResource resource)
        throws DirectoryException
    {
        return DirectorySystem.getDirectory().appendResource(
            DirectorySystem.convertStringToCompoundName(name, NAMES_DELIMETER), resource);
    }

    public static IDirectoryResource retrieveResource(String name)
        throws DirectoryException
    {
        return DirectorySystem.getDirectory().retrieveResource(
            DirectorySystem.convertStringToCompoundName(name, NAMES_DELIMETER));
    }

    public static boolean containsResource(String name) throws DirectoryException
    {
        return DirectorySystem.getDirectory().containsResource(
            DirectorySystem.convertStringToCompoundName(name, NAMES_DELIMETER));
    }

    public static boolean isFolder(String name) throws DirectoryException
    {
        return DirectorySystem.getDirectory().isFolder(
            DirectorySystem.convertStringToCompoundName(name, NAMES_DELIMETER));
    }

    public static IDirectoryResource removeResource(String name)
        throws DirectoryException
    {
        return DirectorySystem.getDirectory().removeResource(
            DirectorySystem.convertStringToCompoundName(name, NAMES_DELIMETER));
    }

    /**
     * Chooses removeFolder or removeResource by asking isFolder first. The result of either call
     * is discarded, so the caller gets no signal whether anything existed.
     */
    public static void remove(String name) throws DirectoryException
    {
        CompoundName itemName = DirectorySystem.convertStringToCompoundName(name, NAMES_DELIMETER);

        IDirectory dir = DirectorySystem.getDirectory();
        if (dir.isFolder(itemName))
        {
            dir.removeFolder(itemName);
        }
        else
        {
            dir.removeResource(itemName);
        }
    }

    /**
     * Shortcut for the non-recursive listing.
     */
    public static String[] listResourceNames(String name) throws DirectoryException
    {
        return listResourceNames(name, false);
    }

    public static String[] listFolderNames(String name) throws DirectoryException
    {
        return listFolderNames(name, false);
    }

    public static String[] listResourceNames(String name, boolean recursive)
        throws DirectoryException
    {
        // A null array from the directory is returned as null rather than empty; otherwise each
        // CompoundName becomes one string, in the same order.
        CompoundName[] names = DirectorySystem.getDirectory().listResourceNames(
                DirectorySystem.convertStringToCompoundName(name, NAMES_DELIMETER), recursive);
        if (names == null)
        {
            return null;
        }
        String[] results = new String[names.length];
        for (int i = 0; i < names.length; i++)
        {
            results[i] = DirectorySystem.convertCompoundNameToString(names[i], NAMES_DELIMETER);
        }
        return results;
    }

    public static String[] listFolderNames(String name, boolean recursive)
        throws DirectoryException
    {
        // Same null pass-through and per-name conversion as listResourceNames, applied to folder
        // names.
        CompoundName[] names = DirectorySystem.getDirectory().listFolderNames(
                DirectorySystem.convertStringToCompoundName(name, NAMES_DELIMETER), recursive);
        if (names == null)
        {
            return null;
        }
        String[] results = new String[names.length];
        for (int i = 0; i < names.length; i++)
        {
            results[i] = DirectorySystem.convertCompoundNameToString(names[i], NAMES_DELIMETER);
        }
        return results;
    }

    public static String[] findResourceNames(String name)
        throws DirectoryException
    {
        // Same null pass-through and conversion, over the prefix matches described by
        // IDirectory.findResourceNames.
        CompoundName[] names = DirectorySystem.getDirectory().findResourceNames(
                DirectorySystem.convertStringToCompoundName(name, NAMES_DELIMETER));
        if (names == null)
        {
            return null;
        }
        String[] results = new String[names.length];
        for (int i = 0; i < names.length; i++)
        {
            results[i] = DirectorySystem.convertCompoundNameToString(names[i], NAMES_DELIMETER);
        }
        return results;
    }

    public static boolean createFolder(String name)
        throws DirectoryException
    {
        return DirectorySystem.getDirectory().createFolder(
                DirectorySystem.convertStringToCompoundName(name, NAMES_DELIMETER));
    }

    public static boolean removeFolder(String name)
        throws DirectoryException
    {
        return DirectorySystem.getDirectory().removeFolder(
                DirectorySystem.convertStringToCompoundName(name, NAMES_DELIMETER));
    }

    /**
     * Copies, then deletes. The value read from oldName is stored under newName before oldName is
     * removed, so if storing throws, the original stays in place. If oldName holds no resource,
     * retrieveResource yields null, and a null resource is stored under newName, which the
     * interface permits.
     */
    public static void renameResource(String oldName, String newName) throws DirectoryException
    {
        storeResource(newName, retrieveResource(oldName));
        removeResource(oldName);
    }
}
