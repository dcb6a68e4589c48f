package com.zalrizo.directory.impl;

import com.zalrizo.directory.DefaultDirectoryResource;
import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.directory.IDirectoryResource;
import com.zalrizo.directory.impl.plugin.FileDirectoryPluginManager;
import com.zalrizo.directory.impl.plugin.FileDirectoryPluginResource;
import com.zalrizo.directory.impl.plugin.PluginCommandHandler;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IErrorHandler;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.diagnostics.MemoryInformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.naming.CompoundName;
import javax.naming.InvalidNameException;

import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

/**
 *         This class directly stores all its resources in the file system relative a root folder.
 *         In addition if backup folder is set it backups old data while overwriting a file and
 *         tries to recover files on startup.
 * 
 *         Dependant service(s):
 *             DirectorySystem
 * 
 *         File tree defined by this store contains resources from both directory and plug-ins.
 *         If a file backend configuration contains {@value #CFG_PLUGINS_FOLDER} property, plug-in data
 *         is read from the folder defined by this backend configuration.
 */
public class FileDirectory implements IDirectoryBackend {

    /**
     * Read once from the system property "fileDirectoryMemoryThreshold" at class load; a value
     * that is not a number makes class initialization fail.
     */
    private static final double memoryThreshold = java.lang.Double.parseDouble(System.getProperty("fileDirectoryMemoryThreshold", "2.0"));

    /*
     * Utility object used to retrieve folder content.    
     */
    private static final PathMatcher pathMatcher = new AntPathMatcher();

    /*
     * Default error handler. 
     */
    private static final IErrorHandler<Exception> errorHandler = new IErrorHandler<Exception>() {
        @Override
        public void onError(Exception error) {
            GlobalSystem.getLogFacility().error().write(error);
        }
    };

    /**
     * Root folder parameter name.
     */
    public static final String CFG_ROOT_FOLDER = "rootFolder";

    /**
     * Backup folder parameter name.
     */
    public static final String CFG_BACKUP_FOLDER = "backupFolder";

    /**
     * Parameter of {@link FileDirectory} used to define which directory will be used to store
     * data received from plug-ins.
     */
    public static final String CFG_PLUGINS_FOLDER = "pluginsFolder";

    /**
     * Separator between a backup file name and the expected size of the backup file.
     */
    public static final String SIZE_SEPARATOR = "_";
    private File rootFolder;
    private File backupFolder;
    private FileDirectoryPluginManager pluginManager;

    /**
     * Stores resource represented by <code>resourceName</code> and <code>resource</code>
     * to the File System. If the parent folder does not exist, it will be
     * created. If Resource to store already exists, it is overwritten.
     * 
     * @param resourceName Resource name (path).
     * @param resource Resource to store.
     * @return true if the resource was updated, false otherwise.
     * @see FileDirectory#retrieveFile(CompoundName, long, boolean)
     */
    @Override
    public boolean storeResource(CompoundName resourceName, IDirectoryResource resource) throws DirectoryException {
        // Success means a modification time of zero or more was returned; a null resource gives -1
        // and so false.
        return storeResourceImpl(resourceName, DefaultDirectoryResource.valueOf(resource)) >= 0;
    }

    /**
     * Stores resource represented by <code>resourceName</code> and <code>resource</code>
     * to the File System. If the parent folder does not exist, it will be
     * created. If Resource to store already exists, it is overwritten.
     * 
     * @param resourceName Resource name (path).
     * @param resource Resource to store.
     * @return resource last modified time or -1 if the no resource has been stored.
     * @see FileDirectory#retrieveFile(CompoundName, long, boolean)
     */
    @Override
    public long storeResourceImpl(CompoundName resourceName, DefaultDirectoryResource resource) throws DirectoryException {

        return writeResource(resourceName, resource, false);
    }

    /**
     * Appends resource represented by <code>resourceName</code> and <code>resource</code>
     * to the File System. If the parent folder does not exist, it will be
     * created. If Resource to store already exists, new data will be added
     * to the end of the resource.
     *
     * @param resourceName Resource name (path).
     * @param resource Resource to be appended.
     * @return true if the resource was updated, false otherwise.
     * @see FileDirectory#retrieveFile(CompoundName, long, boolean)
     */
    @Override
    public boolean appendResource(CompoundName resourceName, IDirectoryResource resource) throws DirectoryException {

        return appendResourceImpl(resourceName, DefaultDirectoryResource.valueOf(resource)) >= 0;
    }

    /**
     * Appends resource represented by <code>resourceName</code> and <code>resource</code>
     * to the File System. If the parent folder does not exist, it will be
     * created. If Resource to store already exists, new data will be added
     * to the end of the resource.
     *
     * @param resourceName Resource name (path).
     * @param resource Resource to be appended.
     * @return resource last modified time or -1 if the no resource has been stored.
     * @see FileDirectory#retrieveFile(CompoundName, long, boolean)
     */
    @Override
    public long appendResourceImpl(CompoundName resourceName, DefaultDirectoryResource resource) throws DirectoryException {

        return writeResource(resourceName, resource, true);
    }

	protected long writeResource(CompoundName resourceName, DefaultDirectoryResource resource, boolean append) throws DirectoryException {
		
		if (resource == null) {
			return -1;
		}
		
		try {

			String fullName = resourceName.toString();
			// Any ".." anywhere in the name, including inside a single element such as "a..b", is
			// refused on writes; reads rely on the root-containment check in resolveFile instead.
			if (fullName.lastIndexOf("..") != -1) {
				throw new DirectoryException(3, "Unable to write resource with name \"" + fullName + "\". '..' char sequence is prohibited in file path.");
			}

			// get the resource file.
			File resourceFile = getFile(resourceName);
			// Plug-in resolution happens outside the file monitor; only the file-system work below
			// is serialized per path.
			FileDirectoryPluginResource pluginResource = pluginManager != null ? pluginManager.getResource(resourceName) : null;
			long lastModifiedTime =  -1;
			
			// we have to synchronize the resource file.
			synchronized (monitorFor(resourceFile)) {

				// check punctuation characters are allowed while storing a file name.
				String resourceFileName = resourceFile.getName();
				// Only the last path element is checked here; the rule for which characters count
				// as allowed comes from UtilityFunctions.
				if (!UtilityFunctions.isFileNameAllowed(UtilityFunctions.getFileName(resourceFileName))) {
					throw new DirectoryException(3, "Unable to write resource with name \"" + fullName + "\". Characters \"" + "\\/:*?\"<>|"
							+ "\" are prohibited in file name.");
				}

				if (DirectorySystem.DEBUG_) {
					GlobalSystem.logForcedly("name of file with resource to write = " + resourceFileName);
				}

				// check if resource file doesn't exist
				if (!resourceFile.exists()) {
					try {
						// create path top down.
						resourceFile.getParentFile().mkdirs();
						resourceFile.createNewFile();
					} catch (IOException e) {
						throw new DirectoryException(1, e);
					}
				} else {
					// check if resource is read-only.
					if (!resourceFile.canWrite()) {
						throw new DirectoryException(2, "Resource \"" + fullName + "\" is read-only.");
					}
				}

				// check if backup is set.
				File backupResourceFile = null;
				if (null != getBackupFolder()) {

					try {
						File backupDirectory = getBackupDirectory(resourceName);

						// check if there is a file in backup for the resource.
						boolean backupFile = false;
						if (!backupDirectory.exists()) {
							backupDirectory.mkdirs();
							// When the resource file was just created above it exists with length
							// 0, so an empty backup "name_0" is written for it as well.
							backupFile = resourceFile.exists();
						} else {
							File[] files = backupDirectory
									.listFiles(new BackupFileFilter(resourceName.get(resourceName.size() - 1)));
							if (null == files || 0 == files.length) {
								backupFile = resourceFile.exists();
							} else if (1 != files.length) {
								throw new DirectoryException(
										3,
										resourceName + " resolved to multiple backups " + Arrays.asList(files));
							} else {
								// The size is taken after the last separator, so names containing
								// "_" still parse, e.g. "my_file_42" gives 42; a suffix that is
								// not a number throws NumberFormatException, which this method
								// does not catch.
								int separatorPosition = files[0].getName().lastIndexOf(SIZE_SEPARATOR);
								int expectedBackupSize = Integer.parseInt(files[0].getName().substring(
										separatorPosition + 1));

								if (DirectorySystem.DEBUG_) {
									GlobalSystem.logForcedly("expectedBackupSize=" + expectedBackupSize
											+ ", backupSize=" + files[0].length());
								}

								// A length mismatch means the previous backup copy was cut short;
								// it is dropped and the current file, if present, is backed up
								// again below.
								if (files[0].length() != expectedBackupSize) {
									// remove faulty backup file.
									backupFile = resourceFile.exists();
									files[0].delete();
								} else {
									// A complete backup already exists from an earlier write that
									// did not finish, so the resource file may be partial; the old
									// backup is kept rather than overwritten, and it is deleted
									// only after the new write succeeds.
									backupFile = false;
									// The existing backup file itself is remembered, whatever the
									// resource file's current length, so it is deleted after the
									// write.
									backupResourceFile = files[0];
								}
							}
						}

						if (backupFile) {

							// check if we have old data to be backed up	
							backupResourceFile = getBackupResourceFile(resourceFile, resourceName);
							// The backup is made inside the per-file monitor and before the data
							// is written, so a crash during the write leaves a complete backup for
							// repairDirectory or retrieveFile to use.
							long transferredSize = transferFile(resourceFile, backupResourceFile);
							if (DirectorySystem.DEBUG_) {
								GlobalSystem.logForcedly("Backup of " + transferredSize + " bytes from " + resourceFile + " to " + backupResourceFile);
							}
						}
					} catch (InvalidNameException ine) {
						throw new DirectoryException(3, ine);
					} catch (IOException ioe) {
						throw new DirectoryException(1, ioe);
					}
				}

				try {
					// store resource to file system.
					byte[] data = resource.getDirectoryValue();

					// let the plug-in prepare the data before saving.
					if (pluginResource != null) {
						data = pluginResource.prepareResourceBeforeSaving(data);
					}

					writeDataToResource(resourceFile, data, append);

					// The backup is removed only after writeDataToResource has forced the data to
					// disk; if the write throws, the backup stays and later reads are served from
					// it.
					if (null != backupResourceFile && backupResourceFile.exists()) {
						backupResourceFile.delete();
						if (DirectorySystem.DEBUG_) {
							GlobalSystem.logForcedly("Deleted backupResourceFile = " + backupResourceFile);
						}
					}
					lastModifiedTime = resourceFile.lastModified();
				} catch (IOException e) {
					throw new DirectoryException(1, e);
				}
			}

			return lastModifiedTime;
		}
         
		catch (DirectoryException e) {
			if (DirectorySystem.DEBUG_)
				GlobalSystem.getLogFacility().error().write(e);
			throw e;
		}

	}
	
    /**
	 * Reads resource from file system if the resource exists.
	 * 
	 * Returned resource data is compressed or not in accordance to the global
	 * flag {@link DirectorySystem#CompressDirectoryData_}. <br>
	 * 
	 * File size is limited by {@link FileDirectory}<code>.memoryThreshold</code>. 
	 * Files bigger than allowed size cause an error. <br>

	 * @param resourceName Directory-specific relative name (path).
	 * @return Stored resource or null if resource has been not found.
	 * 
	 * @see FileDirectory#storeResource(CompoundName, IDirectoryResource)
	 * @see IDirectoryBackend#retrieveResource(CompoundName)
	 */
    @Override
    public IDirectoryResource retrieveResource(CompoundName resourceName) throws DirectoryException {
    
        return retrieveResourceImpl(resourceName, -1, DirectorySystem.CompressDirectoryData_);
    }
    
    /**
	 * Reads resource from file system if the resource exists
	 * and the returned resource last modified date differs from the last modification date 
	 * passed as a parameter. 
	 * 
	 * Returned resource data is compressed or not in 
	 * according to <code>compress</code> flag passed as a parameter. <br>
	 * 
	 * File size is limited by {@link FileDirectory}<code>.memoryThreshold</code>. 
	 * Files bigger than allowed size cause an error. <br>
     *  
	 * @param resourceName Directory-specific relative name (path).
	 * @param knownModifiedTime <code>lastModifiedTime</code> if the resource. If the time
	 *            of the file in the file system is equal to this argument, null
	 *            is returned. Can be set to -1 to disable this behavior.
	 * @param compress tells if returned data is compressed.
	 * @return Stored resource or null if resource has been not found.
	 * 
	 * @see FileDirectory#storeResource(CompoundName, IDirectoryResource)
	 * @see FileDirectory#retrieveResource(CompoundName)
	 */
    @Override
    public DirectoryResourceCachable retrieveResourceImpl(CompoundName resourceName, long knownModifiedTime, boolean compress) throws DirectoryException {

        return retrieveFile(resourceName, knownModifiedTime, compress);
    }
    
	public DirectoryResourceCachable retrieveFile(CompoundName resourceName, long knownChangeTime, boolean compress)
			throws DirectoryException {

		if (null == resourceName) {
			return null;
		}

		try {
			File resourceFile = getFile(resourceName);
			FileDirectoryPluginResource pluginResource = pluginManager != null ? pluginManager.getResource(resourceName) : null;
			if (DirectorySystem.DEBUG_) {
				GlobalSystem.logForcedly("name of file with resource to retrieve =" + resourceFile.getName());
			}

			// try to retrieve the file from the filesystem.
			synchronized (monitorFor(resourceFile)) {

				// check if backup is set.
				if (null != getBackupFolder()) {
					try {
						File backupDirectory = getBackupDirectory(resourceName);

						// backupDirectory doesn't exist.
						if (!backupDirectory.exists()) {
							// nothing to do
						} else {
							File[] files = backupDirectory.listFiles(new BackupFileFilter(resourceName
									.get(resourceName.size() - 1)));
							// NO backupResourceFile exists.
							if (null == files || 0 == files.length) {
								// nothing to do.
							} else if (1 != files.length) {
								throw new DirectoryException(
										3,
										resourceName + " resolved to multiple backups " + Arrays.asList(files));
							} else {
								int separatorPosition = files[0].getName().lastIndexOf(SIZE_SEPARATOR);
								int expectedBackupSize = Integer.parseInt(files[0].getName().substring(
										separatorPosition + 1));

								if (DirectorySystem.DEBUG_) {
									GlobalSystem.logForcedly("expectedBackupSize=" + expectedBackupSize
											+ ", backupSize=" + files[0].length());
								}

								// While a complete backup exists, it is returned instead of the
								// resource file, because the resource may hold a partly written
								// copy; a backup with a wrong size is ignored here and left for
								// the next write or a restart to remove.
								if (files[0].length() == expectedBackupSize) {

									byte[] fileData = null;
									long lastModifiedTime = -1;
									if (DirectorySystem.DEBUG_) {
										GlobalSystem.logForcedly("reading from backupResourceFile=" + files[0]);
									}

									lastModifiedTime = files[0].lastModified();
									// Passing -1 turns off the not-modified check, since a real
									// modification time is not -1; a match returns null and does
									// not mean the resource is missing.
									if (lastModifiedTime == knownChangeTime) {
										return null;
									}

									// Backup data is returned without plug-in processing, unlike
									// data read from the resource file below.
									fileData = readDataFromResource(files[0]);
									return new DirectoryResourceCachable(lastModifiedTime, fileData, compress);
								}
							}
						}
					} catch (InvalidNameException ine) {
						throw new DirectoryException(3, ine);
					} catch (IOException ioe) {
						throw new DirectoryException(1, ioe);
					}
				}

				// check file exists.
				if (resourceFile.exists()) {
					try {
						byte[] fileData = null;
						long lastModifiedTime = -1;

						lastModifiedTime = resourceFile.lastModified();
						if (lastModifiedTime == knownChangeTime) {
							return null;
						}

						// check if resource is cached.
						if (pluginResource != null && pluginResource.isCached(lastModifiedTime)) {
							fileData = pluginResource.processResource(errorHandler, null, lastModifiedTime);
							return new DirectoryResourceCachable(lastModifiedTime, fileData, compress);
						}

						// read resource data.
						fileData = readDataFromResource(resourceFile);

						// modify data if required.
						if (pluginResource != null) {
							fileData = pluginResource.processResource(errorHandler, fileData, lastModifiedTime);
						}

						return new DirectoryResourceCachable(lastModifiedTime, fileData, compress);
					} catch (IOException ioe) {
						throw new DirectoryException(1, ioe);
					}
				}

				// we still have no data so try to get it by a plugin.
				if (pluginResource != null && pluginResource.isNewFile()) {
					try {
						byte[] fileData = pluginResource.getResource(errorHandler);

						// A plug-in-generated resource has no file, so its modification time is 0;
						// a caller passing 0 as knownChangeTime still gets data, because this
						// branch does not compare times.
						return new DirectoryResourceCachable(0, fileData, compress);
					} catch (IOException e) {
						throw new DirectoryException(1, e);
					}
				}
			}

			// file has been not found.
			return null;
		} catch (DirectoryException e) {
			if (DirectorySystem.DEBUG_) {
				GlobalSystem.getLogFacility().error().write(e);
			}
			throw e;
		}

	}
    

    /**
     * Returns true if the resource with such a name exists, either as a file,
     * as a new file provided by a plug-in or as a plug-in directory.
     * @param resourceName Resource name (path). 
     */
    @Override
    public boolean containsResource(CompoundName resourceName) throws DirectoryException {
    	
    	if (resourceName == null) {
    		return false;
    	}
    	
    	if (getFile(resourceName).exists()) {
    		return true;
    	}
    	
    	if (pluginManager != null) {
    		FileDirectoryPluginResource pluginResource = pluginManager.getResource(resourceName);
    		if (pluginResource != null && pluginResource.isNewFile()) {
    			return true;
    		} else if (pluginManager.isDirectory(resourceName)) {
    			return true;
    		}
    	}
    	
    	return false;
    }

    
    /**
     * Return true if the given CompoundName is a folder, false if it is a resource.
     * 
     * @param resourceName Resource name (path).
     * @return true if the given CompoundName is a folder, false if it is a resource.
     */
    @Override
    public boolean isFolder(CompoundName resourceName) throws DirectoryException {

    	if (resourceName != null) {
	        File resource = getFile(resourceName);
	        if (resource.exists()) {
	        	return resource.isDirectory();
	        } else if (pluginManager != null) {
	        	return pluginManager.isDirectory(resourceName);
	        }
    	}
        return false;
    }

    /**
     * Removes the file represented by the given
     * <code>resourceName</code> from the directory.
     * 
     * @param resourceName Resource name (path).
     * @return if exists removed resource previously stored in the directory under the <code>resourceName</code> 
     * @see FileDirectory#storeResource(CompoundName, IDirectoryResource)
     */
    @Override
    public IDirectoryResource removeResource(CompoundName resourceName) throws DirectoryException {

        return removeResourceImpl(resourceName, DirectorySystem.CompressDirectoryData_);
    }

    /**
     * Removes the file represented by the given
     * <code>resourceName</code> from the directory.
     * 
     * @param resourceName Resource name (path).
     * @param compress true if returned values should be compressed, false otherwise.
     * @return if exists removed resource previously stored in the directory under the <code>resourceName</code> 
     * @see FileDirectory#storeResource(CompoundName, IDirectoryResource)
     */
    @Override
    public DefaultDirectoryResource removeResourceImpl(CompoundName resourceName, boolean compress) throws DirectoryException {

        DefaultDirectoryResource resource = null;

        if (null != resourceName) {
            File resourceToDelete = getFile(resourceName);

            if (DirectorySystem.DEBUG_) {
                GlobalSystem.logForcedly("Resource to delete: " + resourceToDelete.getName());
            }

            // synchronize on the file to be deleted.
            synchronized (monitorFor(resourceToDelete)) {
                // abort if the resource does not exist.
                if (resourceToDelete.exists()) {

                    // the last version of the resource.          
                    resource = retrieveResourceImpl(resourceName, -1, compress);

                    // The resource file is deleted first; a backup folder entry for it, if any, is
                    // removed afterwards.
                    if (!resourceToDelete.delete()) {
                        throw new DirectoryException(1, "Resource " + resourceName
                                + " has not been removed");
                    }

                    if (null != getBackupFolder()) {
                        try {
                            String lastName = resourceName.get(resourceName.size() - 1);
                            File[] backups = getBackupDirectory(resourceName).listFiles(new BackupFileFilter(lastName));
                            if (null != backups) {
                                for (File backup : backups) {
                                    if (backup.getName().lastIndexOf(SIZE_SEPARATOR) == lastName.length()) {
                                        backup.delete();
                                    }
                                }
                            }
                        } catch (InvalidNameException ine) {
                            throw new DirectoryException(3, ine);
                        }
                    }

                    if (DirectorySystem.DEBUG_) {
                        GlobalSystem.logForcedly("File has  been removed");
                    }
                }

            }

        }
        return resource;
    }

    /**
     * Lists resources placed in a folder represented by <code>folderName</code>.
     * 
     * @param folderName Folder name (path).
     * @return List of CompoundNames, representing children of this folder.
     */
    @Override
    public CompoundName[] listResourceNames(CompoundName folderName) throws DirectoryException {

        return listEntries(folderName, true, false);
    }

    /**
     * Lists folders placed in a folder represented by <code>folderName</code>.
     * 
     * @param folderName Folder name (path).
     * @return List of CompoundNames, representing children of this folder.
     */
    @Override
    public CompoundName[] listFolderNames(CompoundName folderName) throws DirectoryException {

        return listEntries(folderName, false, false);
    }

    /**
     * Lists resources placed in a folder represented by <code>folderName</code>.
     * 
     * @param folderName Folder name (path).
     * @param showHiddenFiles True if hidden files must be also returned, false if they should be omitted. 
     * @return List of CompoundNames, representing children of this folder.
     */
    @Override
    public CompoundName[] listResourceNames(CompoundName folderName, boolean showHiddenFiles) throws DirectoryException {

        return listEntries(folderName, true, showHiddenFiles);
    }

    /**
     * Lists folders placed in a folder represented by <code>folderName</code>.
     * 
     * @param folderName Folder name (path).
     * @param showHiddenFiles True if hidden files must be also returned, false if they should be omitted. 
     * @return List of CompoundNames, representing children of this folder.
     */
    @Override
    public CompoundName[] listFolderNames(CompoundName folderName, boolean showHiddenFiles) throws DirectoryException {

        return listEntries(folderName, false, showHiddenFiles);
    }

    private CompoundName[] listEntries(CompoundName folderName, boolean resource, boolean showHiddenFiles) throws DirectoryException {

        if (null != folderName) {

            File folder = getFile(folderName);
            if (folder.exists()) {

                // A hidden folder or a plain file yields an empty array rather than an error; a
                // missing name without plug-in support throws instead, and a null name returns
                // null.
                if ((!showHiddenFiles && folder.isHidden()) || !folder.isDirectory()) {

                    // empty array - we have either hidden destination directory or an already existing file that are prohibited to be shown.
                    return new CompoundName[0];
                }
                else {

                    // we have this folder or a plugin may resolve this name.
                    File[] folderMembers = folder.listFiles();
                    // A LinkedHashSet keeps the time order from the sort and drops plug-in names
                    // that repeat names already found on disk.
                    Collection<CompoundName> results = new LinkedHashSet<CompoundName>();
                    
                    if (folderMembers != null) {
	                    
	                    // sort files by time.
	                    if (folderMembers.length > 1) {
	                    	// Entries are listed in the order set by
	                    	// ResourceLoader.LAST_MODIFIED_TIME_COMPARATOR, not by name.
	                    	Arrays.sort(folderMembers, ResourceLoader.LAST_MODIFIED_TIME_COMPARATOR);
	                    }
	
	                    // collect names.
	                    for (File file : folderMembers) {
	
	                        boolean isFolder = file.isDirectory();
	                        // The flag selects files when true and folders when false, so one
	                        // listing never mixes both kinds.
	                        if ((showHiddenFiles || !file.isHidden()) && (resource != isFolder)) {
	                            CompoundName newPathName = (CompoundName) folderName.clone();
	                            try {
	                                newPathName.add(file.getName());
	                            } catch (InvalidNameException e) {
	                                throw new DirectoryException(3, e);
	                            }
	                            results.add(newPathName);
	                        }
	                    }
                    }
                    
                    // add plug-ins.
                    if (pluginManager != null && pluginManager.isDirectory(folderName)) {
                    	results.addAll(Arrays.asList(pluginManager.listFiles(folderName, resource)));
                    }

                    return results.toArray(new CompoundName[results.size()]);
                }
            }

            // not found in physical directory.
            // if nothing found, check plugin manager if a plugin may resolve this path.
            if (pluginManager != null && pluginManager.isDirectory(folderName)) {
            	return pluginManager.listFiles(folderName, resource);
            }

            throw new DirectoryException(3, "Resource doesn't exist: " + folderName);
        }

        return null;
    }
 
	@Override
	public CompoundName[] findResourceNames(CompoundName resourcePattern) throws DirectoryException {
		try {
			String fullName = resourcePattern.toString();
			// A name without wildcards is returned as it is, without checking that it exists.
			if (!pathMatcher.isPattern(fullName)) {
				return new CompoundName[] { resourcePattern };
			}
			String rootDir = determineRootDir(fullName);
			String subPattern = fullName.substring(rootDir.length());
			Set<CompoundName> result = new LinkedHashSet<CompoundName>(16);
			result.addAll(retrieveMatchingFiles(rootFolder, rootDir, subPattern));
			return result.toArray(new CompoundName[result.size()]);
		} catch (InvalidNameException e) {
			throw new DirectoryException(4, e);
		}
	}
	
    /**
     * Determine the root directory for the given location.
     * @param resourcePattern the location path
     * @return the part of the location that denotes the root directory 
     */
    protected static String determineRootDir(String resourcePattern) {

        int endPosition = resourcePattern.length();
        int rootDirStart = 0;

        while (rootDirStart < endPosition && pathMatcher.isPattern(resourcePattern.substring(0, endPosition))) {
            endPosition = resourcePattern.lastIndexOf('/', endPosition - 2) + 1;
        }
        return resourcePattern.substring(rootDirStart, endPosition);
    }


    /**
     * Retrieve files that match the given location pattern.
     * @param root the root folder
     * @param rootPath the root directory part of the pattern
     * @param subPattern the remaining part of the pattern
     * @return a set of files that match the location
     */
    protected Set<CompoundName> retrieveMatchingFiles(File root, String rootPath, String subPattern) throws DirectoryException,
            InvalidNameException {

        String fullPattern = rootPath + subPattern;
        if (rootPath.endsWith("/")) {
			// The trailing slash is dropped so the File and CompoundName name the directory
			// itself; fullPattern keeps it, so the matched paths built below are "root/child".
			rootPath = rootPath.substring(0, rootPath.length() - 1);
        }

        try {
            if (!isWithinRoot(root, new File(root, rootPath))) {
                throw new DirectoryException(1, "Folder '" + rootPath + "' doesn't belong to root directory");
            }
        } catch (IOException | InvalidPathException e) {
            throw new DirectoryException(1, e);
        }

        Set<CompoundName> result = new LinkedHashSet<CompoundName>(8);
        CompoundName rootPathName = DirectorySystem.convertStringToCompoundName(rootPath, "/");
        
        doRetrieveMatchingFiles(fullPattern, new File(root, rootPath), rootPath, rootPathName, result);
        return result;
    }

    /**
     * Recursively retrieve files that match the given pattern,
     * adding them to the given result list.
     * @param fullPattern pattern to match against,
     * prefixed with the working directory
     * @param dir the current directory
     * @param currentPathPattern the current location pattern,
     * to be appended to the base directory string
     * @param currentPathName the name of the current directory
     * @param result the Set of resources found
     */
    protected void doRetrieveMatchingFiles(String fullPattern, File dir, String currentPathPattern, CompoundName currentPathName,
            Set<CompoundName> result) throws DirectoryException, InvalidNameException {

    	if (dir.isDirectory()) {
    		
	        // File.list() can return null on an I/O error even after isDirectory() passed; this
	        // loop would then throw NullPointerException.
	        for (String file : dir.list()) {
	            
	            File content = new File(dir, file);
	            String currentLocationPattern = currentPathPattern + "/" + file;
	            
	            // descend only into directories that may match the pattern.
	            if (content.isDirectory()) {
	                if (pathMatcher.matchStart(fullPattern, currentLocationPattern)) {
	                    doRetrieveMatchingFiles(fullPattern, content, currentLocationPattern, (CompoundName) ((CompoundName) currentPathName.clone()).add(file), result);
	                }
	            }
	            else {
	                if (pathMatcher.match(fullPattern, currentLocationPattern)) {
	                    result.add((CompoundName) ((CompoundName) currentPathName.clone()).add(file));
	                }
	            }
	        }
        }

        // add results from plug-ins if any is found.
        if (pluginManager != null) {
        	// Plug-in names are listed for every visited directory, including ones that do not
        	// exist on disk.
        	CompoundName[] pluginResources = pluginManager.listFiles(currentPathName, true);
            
        	for (CompoundName pluginResource : pluginResources) {
        		
        		String resourceName = pluginResource.toString();
        		// Plug-in names carry no leading slash, so one is added when the pattern has it;
        		// otherwise an absolute pattern could never match them.
        		if(fullPattern.startsWith("/")) {
        			resourceName = "/" + resourceName;
        		}
        		if (pathMatcher.match(fullPattern, resourceName)) {
                    result.add(pluginResource);
                }
        	}
        }
    }

    /**
     * Create a folder with a given absolute <code>folderName</code>.
     * 
     * @param folderName Folder name (path).
     * @return Returns true if successful.
     */
    @Override
    public boolean createFolder(CompoundName folderName) throws DirectoryException {

        if (folderName != null) {

            File folder = getFile(folderName);

            // create new folder, which needs to be created top down. 
            folder.mkdirs();
            return true;

        }

        return false;
    }

    /** Remove a folder with name specified by <code>folderName</code>. If the directory is not empty, it is recursively deleted. 
     * 
     * @param folderName Folder name (path).
     * @return Returns true if the folder was successfully removed.
     */
    @Override
    public boolean removeFolder(CompoundName folderName) throws DirectoryException {

        if (folderName != null) {

            File folder = getFile(folderName);
            // Contents go first because File.delete() removes only empty folders; the result shows
            // only whether the folder itself was deleted.
            deleteContentsRecursively(folder);
            return folder.delete();
        }
        return false;
    }

    /**
     * Changes name of a folder, with old name sourceFolderName, to new
     * destFolderName.
     * 
     * @param sourceFolderName CompundName of the source directory 
     * @param destFolderName CompundName of the destination directory
     * @return Returned value is true if renames directory or false if directory fails to be renamed.
     */
    @Override
    public boolean renameFolder(CompoundName sourceFolderName, CompoundName destFolderName) throws DirectoryException {

        if (sourceFolderName != null && destFolderName != null) {
            File srcFolder = getFile(sourceFolderName);
            File destFolder = getFile(destFolderName);
            // A bare File.renameTo; no per-file monitor is taken, and backup entries are not
            // moved.
            return srcFolder.renameTo(destFolder);
        }

        return false;
    }

    /**
     * Creates new <code>FileDirectory</code> with{@link #rootFolder}.
     * 
     * @param rootFolderPath Path to the root folder.
     */
    public FileDirectory(String rootFolderPath) {

        this(new File(rootFolderPath), null, null);
    }

    /**
     * Creates new <code>FileDirectory</code> with{@link #rootFolder} and {@link #backupFolder}.
     * 
     * @param rootFolderPath Path to the root folder.
     * @param backupFolderPath Path to the backup folder. If null or empty no backup is performed.
     * @param pluginsFolderPath Path to folder used to modify files or file listing. If null no plug-ins are used.. 
     */
    public FileDirectory(String rootFolderPath, String backupFolderPath, String pluginsFolderPath) {

        this(new File(rootFolderPath),
                null != backupFolderPath && 0 < backupFolderPath.length() ? new File(backupFolderPath) : null,
                pluginsFolderPath != null ? new File(pluginsFolderPath) : null);
    }

    /**
     * Creates new <code>FileDirectory</code> with{@link #rootFolder} and {@link #backupFolder}.
     * 
     * @param rootFolder File representing the RootFolder of the directory.
     * @param backupFolder File representing the backup folder of the directory.
     * @param pluginsFolderPath Path to folder used to modify files or file listing. If null no plug-ins are used.. 
     */
    private FileDirectory(File rootFolder, File backupFolder, File pluginsFolderPath) {

        setRootFolder(rootFolder);
        if (null != backupFolder) {
            setBackupFolder(backupFolder);
        }
        if (pluginsFolderPath != null) {
        	initPluginManager(pluginsFolderPath);
        }
    }
    
    /**
     * @param resourceName Path to a file.
     * @return A File object corresponding to the filepath
     */
    public File getFile(CompoundName resourceName) throws DirectoryException {

        return resolveFile(resourceName, rootFolder);
    }
    
    /**
     * Resolves backup <code>File</code> of a resource represented by the <code>resourceName</code>
     * 
     * @param resourceName Path to a file.
     * @return A <code>File</code> object corresponding to the resource named <code>resourceName</code>
     */ 
	protected File getBackupFile(CompoundName resourceName) throws DirectoryException {

		return resolveFile(resourceName, backupFolder);
	}
    
	/**
     * Creates a File object from the resource name
     * @param resourceName the name of the resource 
     * @param root the root of the file system
     * @return A File object
     * @throws DirectoryException if the resource path is invalid is wrong
     */
	private static File resolveFile(CompoundName resourceName, File root) throws DirectoryException {

		StringBuilder fresName = new StringBuilder(root.toString());
		Enumeration<String> enumerator = resourceName.getAll();
		while (enumerator.hasMoreElements()) {
			String path = enumerator.nextElement();
			fresName.append(File.separator);
			fresName.append(path);
		}

		final File resourceFile = new File(fresName.toString());

		// check that user does really retrieve files from the root folder
		try {
			if (!isWithinRoot(root, resourceFile)) {
				throw new DirectoryException(1, "File '" + resourceFile
						+ "' doesn't belong to root directory");
			}
			// do not allow a case which is wrong on *nix systems
			UtilityFunctions.checkResourcePathCharacterCase(resourceFile, resourceName.toString());
		} catch (IOException | InvalidPathException e) {
			throw new DirectoryException(1, e);
		}

		return resourceFile;
	}

	/**
	 * Detects whether {@code path} is located within the {@code root} directory,
	 * taking symlinks into consideration.
	 * @throws IOException if a canonical path cannot be resolved.
	 */
	private static boolean isWithinRoot(File root, File path) throws IOException {
		// An element-wise prefix check: a root "/data/dir" does not accept "/data/dir2/x".
		if (path.getCanonicalFile().toPath().startsWith(root.getCanonicalFile().toPath())) {
			return true;
		} else if (hasSymbolicLinkInPath(path)) {
			return path.toPath().toAbsolutePath().normalize().startsWith(root.toPath().toAbsolutePath().normalize());
		}
		return false;
	}

	private static boolean hasSymbolicLinkInPath(File path) {
		for (Path p = path.toPath(); p != null; p = p.getParent()) {
			if (Files.isSymbolicLink(p)) {
				return true;
			}
		}
		return false;
	}

    /**
     * @return the rootFolder
     */
    public File getRootFolder() {

        return rootFolder;
    }

    /**
     * @return the backupFolder
     */
    public File getBackupFolder() {

        return backupFolder;
    }

    /**
     * @param rootFolder the rootFolder to set
     */
    protected void setRootFolder(File rootFolder) {

        if (!rootFolder.exists()) {
            throw new IllegalArgumentException(
                    "FILE DIRECTORY cannot be initialized: folder \"" + rootFolder + "\" should exist in the file system");
        }

        if (!rootFolder.isDirectory()) {
            throw new IllegalArgumentException("FILE DIRECTORY cannot be initialized: Root " + rootFolder
                    + " should be a directory, not a file");
        }

        this.rootFolder = rootFolder;
        GlobalSystem.getLogFacility().info().write("FileDirectory has been initialized with the rootFolder \"" + this.rootFolder+"\"");
    }

    /**
     * @param backupFolder the backupFolder to set
     */
    protected void setBackupFolder(File backupFolder) {

        if (!backupFolder.exists()) {
            backupFolder.mkdirs();
        }

        if (!backupFolder.isDirectory()) {
            throw new IllegalArgumentException("FILE DIRECTORY cannot be initialized: Backup folder  " + backupFolder
                    + " should be a directory, not a file");
        }
        
        this.backupFolder = backupFolder;
        GlobalSystem.getLogFacility().info().write("Backup FileDirectory has been initialized with the rootFolder \"" + this.backupFolder+"\"");
        
        // check and repair backup directory.
        repairDirectory(this.backupFolder);
    }

    /**
     * Creates new instance of plugin manager.
     * @param pluginsFolderPath
     */
    private void initPluginManager(File pluginsFolderPath) {

    	this.pluginManager = new FileDirectoryPluginManager(pluginsFolderPath);
    	this.pluginManager.reload();
    	
    	// make sure all existing names provide corresponding resources.
    	this.pluginManager.generateCurrentDirectoryIfRequired(this);
    }
    
    /**
     * Registers plug-in commands.
     */
	public void registerCmdHandlers() {
		
		if (pluginManager != null) {
			GlobalSystem.getCmdInterpreter().registerCmdHandler(new PluginCommandHandler(pluginManager));
		}
	}
    
    /**
     * Walks the backup directory, recovers resources from complete backup files
     * into the root directory and deletes all backup files.
     * @param backupDirectory
     */
    protected void repairDirectory(File backupDirectory) {

        // get backup files.
        File[] backupFiles = backupDirectory.listFiles();
        
        // process files.
        for (int i = backupFiles.length - 1; 0 <= i; i--) {
            
            // process only the files.        	
            if (backupFiles[i].isDirectory()) {
                repairDirectory(backupFiles[i]);
            } else {

                String backupFilePath = backupFiles[i].getPath();
                int separatorPosition = backupFilePath.lastIndexOf(SIZE_SEPARATOR);
                // Every file here must end in "_<size>"; a file without a numeric suffix throws
                // NumberFormatException and stops the repair and the constructor with it.
                int expectedBackupSize = Integer.parseInt(backupFilePath.substring(separatorPosition + 1));
                if (DirectorySystem.DEBUG_) {
                    GlobalSystem.logForcedly("expectedBackupSize=" + expectedBackupSize + ", backupSize=" + backupFiles[i].length());
                }
                
                // try to recover backup file.
                if (backupFiles[i].length() == expectedBackupSize) {
                    
                    // try to recover.
                    File resourceFile = new File(rootFolder.getPath() + File.separator
                            + backupFilePath.substring(this.backupFolder.getPath().length(), separatorPosition));

                    try {
						if (DirectorySystem.DEBUG_) {
							GlobalSystem.logForcedly("Attempting to recover resource from " + backupFiles[i] + " to " + resourceFile);
						}
						// The target is opened in "rw" mode, overwritten from offset 0 and
						// shortened to the restored bytes, so a longer damaged file loses its tail.
						long transferredBytes = transferFile(backupFiles[i], resourceFile);
						if (DirectorySystem.DEBUG_) {
							GlobalSystem.logForcedly("Recovered " + transferredBytes + " bytes from " + backupFiles[i] + " to " + resourceFile);
						}
					} catch (IOException e) {
						GlobalSystem.logErrorForcedly(e);
					}
                }

                // indicates that bad file has been recovered or assumed empty.
                backupFiles[i].delete();
            }
        }
    }
    
    /**
     * Retrieves backup proxy directory {@link File} of the file <code>resourceFile</code>
     * which is taken from the rootFolder.
     * @param resourceName <code>resourceFile</code> resource name. 
     * @return Proxy directory <code>File</code>.
     */
    protected File getBackupDirectory(CompoundName resourceName) throws InvalidNameException, DirectoryException {

        CompoundName backupProxyDirectoryName = (CompoundName) resourceName.clone();
        // Appending the separator to the last element makes getBackupFile resolve inside the
        // backup tree; only the parent is kept, so "a/b/c.txt" maps to the backup folder's "a/b".
        backupProxyDirectoryName.add(backupProxyDirectoryName.remove(backupProxyDirectoryName.size() - 1) + SIZE_SEPARATOR);
        File backupProxyDirectory = getBackupFile(backupProxyDirectoryName).getParentFile();

        if (DirectorySystem.DEBUG_) {
            GlobalSystem.logForcedly("backupDirectory=" + backupProxyDirectory);
        }    
        return backupProxyDirectory;
    }

    /**
     * Retrieves backup {@link File} of the file <code>resourceFile</code>
     * which is taken from the rootFolder.
     * @param resourceFile 
     * @param resourceName <code>resourceFile</code> resource name. 
     * @return Backup <code>File</code>.
     */
    protected File getBackupResourceFile(File resourceFile, CompoundName resourceName) throws InvalidNameException, DirectoryException {

        CompoundName backupFileName = (CompoundName) resourceName.clone();
        // The backup name records the resource's current length, e.g. "c.txt" of 1200 bytes
        // becomes "c.txt_1200"; recovery and reads trust a backup only when its length equals this
        // suffix, which marks a copy that finished.
        backupFileName.add(backupFileName.remove(backupFileName.size() - 1) + SIZE_SEPARATOR + resourceFile.length());
        File backupResourceFile = getBackupFile(backupFileName);

        if (DirectorySystem.DEBUG_) {
            GlobalSystem.logForcedly("backupResourceFile=" + backupResourceFile);
        }  
        return backupResourceFile;
    }

    
    /**
	 * Return monitor to be used to synchonize modifications of the file.
	 * The monitor is taken by the file's absolute path.
	 * @param resourceFile File to resolve monitor for.
	 * @return the interned absolute path of the file.
	 */
    private static Object monitorFor(File resourceFile) {
    	
    	// The interned absolute path is the lock, so every File object for the same path, in any
    	// instance of this class, shares one monitor; a non-interned string or the File itself
    	// would give each caller its own lock.
    	return resourceFile.getAbsolutePath().intern();
    }

    /**
     * Recursively deletes all files and folders under given folder.
     * All function return values are ignored.
     */
    protected static void deleteContentsRecursively(File folderToBeDeleted) {

        String[] contents = folderToBeDeleted.list();  
        if (contents != null) {

            for (String contentName : contents) {
                
                // Folders are emptied first so their own delete() can succeed; failures are
                // ignored, leaving content in place.
                File content = new File(folderToBeDeleted.getAbsolutePath() + File.separator + contentName);
                if (content.isDirectory()) {
                    deleteContentsRecursively(content);
                }
                
                content.delete();
            }
        }
    }

    /**
     * Copies the contents of the source file to the target file.
     * @param source Source file.
     * @param target Destination file.
     * @return Transferred amount of data in bytes.
     */
    protected static long transferFile(File source, File target) throws IOException {

    	// The source is opened read-write because FileChannel.lock() takes an exclusive lock, and
    	// that requires a channel open for writing.
    	RandomAccessFile srcRandomAccessFile = new RandomAccessFile(source, "rw");
    	RandomAccessFile destRandomAccessFile = new RandomAccessFile(target, "rw");
    	FileChannel srcFileChannel = srcRandomAccessFile.getChannel();
        FileChannel destFileChannel = destRandomAccessFile.getChannel();
        
        // lock the source file while it is being copied.
        FileLock backupFileLock = srcFileChannel.lock();
        try {
        	
	        // transfer file to backup.
	        long transferredSize = destFileChannel.transferFrom(srcFileChannel, 0, srcFileChannel.size());
	        destFileChannel.truncate(transferredSize);
	        destFileChannel.force(true);
	        return transferredSize;
        }
        finally {

        	try {
        		if (null != backupFileLock && backupFileLock.isValid()) {
        			backupFileLock.release();
        		}
        	} catch (Exception e) {
        		GlobalSystem.logErrorForcedly(e);
        	}
        		
        	try {
        		srcRandomAccessFile.close();
        	}
        	catch (Throwable t) {

        		GlobalSystem.logErrorForcedly(t);
        	}

        	try {
        		destRandomAccessFile.close();
        	}
        	catch (Throwable t) {

        		GlobalSystem.logErrorForcedly(t);
        	}
        }
    }

    /**
     * Writes given data to given resource file.
     * @param resourceFile
     * @param data
     * @throws IOException if unable to write to the given file.
     */
    public static void writeDataToResource(File resourceFile, byte[] data, boolean append) throws IOException {
    	
    	if (DirectorySystem.DEBUG_) {
    		GlobalSystem.logForcedly("Writing to resource: " + resourceFile.getCanonicalPath());
    	}

		FileOutputStream fileOutputStream = new FileOutputStream(resourceFile.getPath(), append);
        FileChannel fChan = fileOutputStream.getChannel();

        // lock the file until the data has been synced.
        FileLock resourceFileLock = fChan.lock();
        try {
	        ByteBuffer buf = ByteBuffer.wrap(data);
	        // Setting position to limit and then calling flip() leaves position 0 and limit
	        // unchanged, so the whole array is written.
	        buf.position(buf.limit());
	        buf.flip();
	        
	        // One write call may write only part of the buffer, so the loop repeats until it is
	        // empty.
	        while (buf.hasRemaining()) {
	            fChan.write(buf);
	        }
	        
	        // The data is forced to disk before the lock is released, so the writer removes the
	        // backup only after the bytes are stored.
	        fChan.force(true);
        }
        finally {
        	
        	try {
        		if (null != resourceFileLock && resourceFileLock.isValid()) {
        			resourceFileLock.release();
        		}
        	} catch (Exception e) {
        		GlobalSystem.logErrorForcedly(e);
        	}
        	        	
        	try {
        		fileOutputStream.close();
        	}
        	catch (Throwable t) {

        		GlobalSystem.logErrorForcedly(t);
        	}
        }
    }

    /** 
     * Reads data from <code>resourceFile</code> and returns it as byte[].
     * THIS METHOD ASSUME THAT ALL CALLS ARE PROPERLY SYNCHRONIZED
     * AND DOES NOT CALL NEITHER 'synchronized (resourceFile)' NOR 'synchronized (resourceFile.getAbsolutePath().intern())'.
     * @param resourceFile Resource file.
     * @return Byte array - file data
     * @throws IOException if unable to read the given file.
     */
    public static byte[] readDataFromResource(File resourceFile) throws IOException {

        if (DirectorySystem.DEBUG_) {
            GlobalSystem.logForcedly("Reading from resource: " + resourceFile.getCanonicalPath());
        }

        // check if we can read this file as a whole into a memory.
        long maxChunkSize = MemoryInformation.getRuntime().availMemory();
        // The cast truncates lengths above Integer.MAX_VALUE, so size and buffer here are
        // meaningful only for files under 2 GB.
        int fileSize = (int)resourceFile.length();
        // The read is refused unless free memory is at least memoryThreshold times the file size;
        // with the default 2.0, a 100 MB file needs 200 MB free.
        if (maxChunkSize < memoryThreshold * fileSize) {
            
            String errorMessage = "File '" + resourceFile.getName() + "' is too big to fit in memory";
            GlobalSystem.getLogFacility().error().write(errorMessage + ". Available memory: " + maxChunkSize + " bytes, file size: " + fileSize + " bytes, memory threshold: " + memoryThreshold);
            throw new IOException(errorMessage);
        }

        RandomAccessFile randomInputFile = new RandomAccessFile(resourceFile, "r");
        FileChannel randomInputChannel = randomInputFile.getChannel();
        ByteBuffer buf = ByteBuffer.allocate(fileSize);
        
        try {
	        // read file.    
	        while (-1 != randomInputChannel.read(buf) && buf.hasRemaining());
	        return buf.array();
        }
        finally {
        	
        	try {
        		randomInputFile.close();
        	}
        	catch (Throwable t) {

        		GlobalSystem.logErrorForcedly(t);
        	}
        	
        }
    }

    protected static class BackupFileFilter implements FilenameFilter {

        protected String backupFileNameToMatch_;

        protected BackupFileFilter (String backupFileNameToMatch) {
    
            // The separator is appended so "c.txt" matches "c.txt_1200" and not "c.txt.old_5"; a
            // name like "c.txt_x_5" still matches, which the single-match check later rejects as
            // multiple backups.
            backupFileNameToMatch_ = backupFileNameToMatch + SIZE_SEPARATOR;       
            if (DirectorySystem.DEBUG_) {
                GlobalSystem.logForcedly("backupFileNameToMatch=" + backupFileNameToMatch_); 
            }
        }
        
        @Override
        public boolean accept(File directory, String name) {

            if (name.startsWith(backupFileNameToMatch_)) {
                return true;
            }
            
            return false;
        }
        
    }



}
