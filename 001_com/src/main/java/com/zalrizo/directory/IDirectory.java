package com.zalrizo.directory;

import javax.naming.CompoundName;

/**
 * Interface that provides General Directory access support.
 * <p>
 * The root Directory is presented as the <b>'/'</b> Folder.
 * The directory delimeter is <b>'/'</b>
 * <p>
 * Depending on the actual Directory implementation the names of the Directory Folders
 * and Resources can be case sensitive or case insensitive. One should not assume
 * that the returned (by some reading API) names have exactly the same case as
 * the ones provided to some Directory API.
 */
public interface IDirectory
{
    /**
     * Stores a Resource into the Directory.
     * <p>
     * If there is an existing Resource with the specified name than
     * the original Resource is removed and the specified Resource is added.
     * The Folders of the path will be automatically created.
     * <p>
     * @param name The name of the new Resource in the directory (cannot be <code>null</code>)
     * @param resource The new Resource to store in the directory (can be <code>null</code>)
     * @return <code>true</code> if an old resource (with the same name) is replaced, otherwise <code>false</code>
     * @throws DirectoryException If <code>name==null</code>
     * or there is a problem storing the resource
     */
    public boolean storeResource(CompoundName name, IDirectoryResource resource) throws DirectoryException;

    /**
     * Appends a Resource into the Directory.
     * <p>
     * If there is an existing Resource with the specified name than the system
     * will try to append the value of the specified Resource to the existing one.
     * In this case the system returns <code>true</code>.
     * <p>
     * If the operation cannot be performed than the method
     * will behave as <code>storeResource()</code> method and
     * <code>false</code> will be returned.
     * <p>
     * If there is no Resource with the same name than the new Resource is added.
     * The Folders of the path will be automatically created.
     * <p>
     * @param name The name of the new Resource in the directory (cannot be <code>null</code>)
     * @param resource The new Resource to store in the directory (can be <code>null</code>)
     * @return <code>true</code> if an old resource (with the same name) is found otherwise <code>false</code>
     * @throws DirectoryException If <code>name==null</code>
     * or there is a problem storing the resource
     */
    public boolean appendResource(CompoundName name, IDirectoryResource resource) throws DirectoryException;

    /**
     * Gets a Resource from the Directory.
     * <p>
     * @param name The name of the Resource (cannot be <code>null</code>)
     * @return The retrieved IDirectoryResource or <code>null</code>
     * if no such Resource (or the Resource is a Folder)
     * @throws DirectoryException If <code>name==null</code>
     * or there is a problem retrieving the resource
     */
    public IDirectoryResource retrieveResource(CompoundName name) throws DirectoryException;

    /**
     * Checks if there is an existing Resource.
     * <p>
     * @param name The name of the Resource (cannot be <code>null</code>)
     * @return <code>true</code> if exists a Resource with the specified name
     * @throws DirectoryException If <code>name==null</code>
     * or there is a problem accessing the resource
     */
    public boolean containsResource(CompoundName name) throws DirectoryException;

    /**
     * Removes a Resource from the Directory.
     * <p>
     * @param name The name of the Resource (cannot be <code>null</code>)
     * @return The removed IDirectoryResource or <code>null</code>
     * if there is no Resource with the specified name (or the Resource is a Folder)
     * @throws DirectoryException If <code>name==null</code>
     * or there is a problem accessing the Directory
     */
    public IDirectoryResource removeResource(CompoundName name) throws DirectoryException;

    /**
     * Lists all the names of the top-level Resources under the Directory.
     * <p>
     * The method does not perform recursive descent.
     * <p>
     * @param name The parent Folder to list the names from (cannot be <code>null</code>)
     * @return All the names of the top-level Resources (under the specified Folder)
     * @throws DirectoryException If <code>name==null</code>
     * or there is a problem accessing the Directory
     */
    public CompoundName[] listResourceNames(CompoundName name) throws DirectoryException;

    /**
     * Lists all the names of the top-level Folders under the Directory.
     * <p>
     * The method does not perform recursive descent.
     * <p>
     * @param name The parent Folder to list the names from (cannot be <code>null</code>)
     * @return All the names of the top-level Folders (under the specified Folder)
     * @throws DirectoryException If <code>name==null</code>
     * or there is a problem accessing the Directory
     */
    public CompoundName[] listFolderNames(CompoundName name) throws DirectoryException;

    /**
     * Lists all the names of the top-level Resources under the Directory.
     * <p>
     * The method can perform recursive descent in all subfolders.
     * <p>
     * @param name The parent Folder to list the names from (cannot be <code>null</code>)
     * @param recursive If <code>true</code> then subfolders will be processed
     * @return All the names of the top-level Resources (under the specified Folder)
     * @throws DirectoryException If <code>name==null</code>
     * or there is a problem accessing the Directory
     */
    public CompoundName[] listResourceNames(CompoundName name, boolean recursive) throws DirectoryException;

    /**
     * Lists all the names of the top-level Folders under the Directory.
     * <p>
     * The method can perform recursive descent in all subfolders.
     * <p>
     * @param name The parent Folder to list the names from (cannot be <code>null</code>)
     * @param recursive If <code>true</code> then subfolders will be processed
     * @return All the names of the top-level Folders (under the specified Folder)
     * @throws DirectoryException If <code>name==null</code>
     * or there is a problem accessing the Directory
     */
    public CompoundName[] listFolderNames(CompoundName name, boolean recursive) throws DirectoryException;

    /**
     * Finds all the names of the Resources that have the specified prefix.
     * <p>
     * The method can simulate <b>ls</b> command.
     * If <code>name=="/A/B"</code> than the method will look for all Resources with prefix <code>name</code>.
     * So 3 groups of Folders/Resources can be located:
     * <ol>
     * <li>All Resources with a specified prefix, for example: <code>/A/B/E</code>
     * <li>All immediate Folders with a specified name, for example: <code>/A/folder_one</code>
     * <li>All direct descendants Folders (and/or their descendants) of Resources with specified prefix, for example: <code>/A/B/C/D</code>
     * </ol>
     * <p>
     * @param name The prefix to use (cannot be <code>null</code>)
     * @return All the names of the Resources (under the specified prefix)
     * @throws DirectoryException If <code>name==null</code>
     * or there is a problem accessing the Directory
     */
    public CompoundName[] findResourceNames(CompoundName name) throws DirectoryException;

    /**
     * Checks if there is an existing Folder.
     * <p>
     * @param name The directory Folder name to use (cannot be <code>null</code>)
     * @return <code>true</code> if exists a Folder with the specified name
     * @throws DirectoryException If <code>name==null</code> or there is a problem accessing the Directory
     */
    public boolean isFolder(CompoundName name) throws DirectoryException;

    /**
     * Creates a new Folder within Directory.
     * <p>
     * The Folders of the path will be automatically created.
     * <p>
     * @param name The new directory Folder name to use (cannot be <code>null</code>)
     * @return <code>true</code> if an old resource (with the same name) is replaced, otherwise <code>false</code>
     * @throws DirectoryException If <code>name==null</code> or there is a problem accessing the Directory
     */
    public boolean createFolder(CompoundName name) throws DirectoryException;

    /**
     * Removes an existing Folder from Directory.
     * <p>
     * @param name The directory Folder name to use (cannot be <code>null</code>)
     * @return <code>true</code> if the specified Folder exists
     * @throws DirectoryException If <code>name==null</code> or there is a problem accessing the Directory
     */
    public boolean removeFolder(CompoundName name) throws DirectoryException;

    /**
     * Renames an existing Folder within Directory
     * <p>
     * @param oldName The old Folder name to use (cannot be <code>null</code>)
     * @param newName The new Folder name to use (cannot be <code>null</code>)
     * @return <code>true</code> if the specified Folder exists
     * @throws DirectoryException If <code>name==null</code> or there is a problem accessing the Directory
     */
    public boolean renameFolder(CompoundName oldName, CompoundName newName) throws DirectoryException;
}
