package com.zalrizo.directory;

import com.zalrizo.directory.impl.DirectoryAdapterFactory;
import com.zalrizo.directory.impl.FileDirectory;
import com.zalrizo.directory.impl.FileDirectoryProxy;
import com.zalrizo.directory.impl.IDirectoryBackend;
import com.zalrizo.directory.impl.IInitRefProviderInwardAdapter;
import com.zalrizo.directory.impl.IInitRefProviderOutwardAdapter;
import com.zalrizo.directory.impl.JNDIDirectory;
import com.zalrizo.directory.impl.sockets.SocketInitRefProviderInwardAdapter;
import com.zalrizo.directory.impl.sockets.SocketInitRefProviderOutwardAdapter;
import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.configprovider.IAdapterConfigProvider;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.InvalidNameException;

/**
 * This class is used to obtain IDirectory object and to process uniformed interface 
 * to an underlying directory. 
 */
public class DirectorySystem
{
	/**
	 * Boolean.valueOf is true only for "true" ignoring case. An unset property gives false.
	 */
	public static final boolean CompressDirectoryData_ = Boolean.valueOf(System.getProperty("compressDirectoryData")).booleanValue();
	/**
	 * Defaults to 5000 bytes. A value that is not a number fails class initialization with
	 * NumberFormatException.
	 */
	public static final long MinCompressedSize_ = Long.valueOf(System.getProperty("minCompressedSize", "5000")).longValue();
	public static final boolean DEBUG_ = Boolean.getBoolean(DirectorySystem.class.getName()+".debug");

	public static final String HIDDEN_PROFILE_USER_PREFIX = ".";
	
    public static final String HOME_SHARE_PREFIX = "Home";

    /**
     * The identifier of each group profile starts with this prefix. Thus group profiles
     * and user profiles may exist in the same directory (in one location) but they
     * don't interfere.
     */
    public static final String GROUP_PROFILE_PREFIX = "group_";
	
	public static final String CACHE_ROOT = "directoryCacheRoot";

    /**
     * Name of the initial reference that supplies the directory root path
     * (and optionally the backup path).
     */
    public static final String DIRECTORY_ROOT_PATH = "directory_root_path";

    private static IDirectory directory;
	private static boolean remoteMode;
	private static boolean inwardAdapterSet;

    private static final String SHARES_FILE_NAME = "Shares.xml";

	// -----------------------------------------------------------
	// tags in directory configuration
	
	public static final String DIRECTORY_KIND_TAG = "kind";
	public static final String INITIAL_CONTEXT_FACTORY_TAG = "initialContextFactory";
	public static final String NAME_TRANSLATOR_CLASS_TAG = "nameTranslatorClass";
	public static final String DIRECTORY_PROVIDER_URL_TAG = "providerURL";
	public static final String ROOT_FOLDER_TAG = "rootFolder";
	public static final String BACKUP_FOLDER_TAG = "backupFolder";
	public static final String PLUGINS_FOLDER_TAG = "pluginsFolder";
	public static final String OUTWARD_ADAPTER_ELEMENT = "OutwardAdapter";
	public static final String INWARD_ADAPTER_ELEMENT = "InwardAdapter";
	
	// -----------------------------------------------------------
	// some keywords
	
	public static final String USER_SYSTEM = "system";

	
	// -----------------------------------------------------------
	// directory kinds
	
	public static final String JNDI_DIRECTORY = "JNDI";
	public static final String FILE_DIRECTORY = "FILE";
	public static final String FILE_REMOTE_DIRECTORY = "FILE_REMOTE";
    public static final String JGROUPS_FILE_DIRECTORY = "JGROUPS_FILE";

	private static final String DEFAULT_NAME_TRANSLATOR_CLASS = "com.zalrizo.directory.translator.LDAPNameTranslator";
	private static final String DEFAULT_OBJECTS_HOME = "/Objects";
	
	private static String userHomeSystem;
	private static String userHomeBase;

	private static String objectsHome;
	
	private static IInitRefProviderOutwardAdapter initRefProvider;

	static {
		// Adds this package to the URL protocol handler packages, joined to any existing list with
		// "|" so earlier handlers stay registered.
		System.setProperty("java.protocol.handler.pkgs",
				   ((System.getProperty("java.protocol.handler.pkgs")==null)
				   		?""
				   		:(System.getProperty("java.protocol.handler.pkgs")+"|"))
				 + "com.zalrizo.directory.protocol"
				);
	}

	public static boolean isInitialized()
	{
		return directory != null;
	}
	
	/**
	 * Sets the directory, replacing any directory already set.
	 * 
	 * @param aDirectory
	 */
	public static void setDirectory(IDirectory aDirectory) {
		directory = aDirectory;
	}

	/**
	 * 
	 * @return true if current directory adapter implementation connects to the specified remote directory otherwise false
	 */
	public static boolean isRemote() {
		return remoteMode;
	}
	
	/**
	 * Perform initialisation of the DirectorySystem
	 * 
	 * @param configuration DirectorySystem configuration
	 */
	public static final void initialize(XMLData configuration) throws DirectoryException, IllegalArgumentException {
		String kind;
		
		// validate arguments
		if (configuration == null) {
			throw new IllegalArgumentException("configuration cannot be null");
		}
		else
		if ((kind = configuration.getAttributeStringValue(DIRECTORY_KIND_TAG, null))==null) {
			throw new IllegalArgumentException("configuration should contain \""+DIRECTORY_KIND_TAG+"\" argument");
		}

		// Initialization happens only once. A later call can still install the inward adapters if
		// the first FILE initialization did not set them up.
		if (!isInitialized()) {
			if (kind.equals(JNDI_DIRECTORY)) {
				final String initialContextFactory;
				final String nameTranslatorClass;
				final String providerURL;
				if ((initialContextFactory = configuration.getAttributeStringValue(INITIAL_CONTEXT_FACTORY_TAG, null))==null) {
					throw new IllegalArgumentException("configuration should contain \""+INITIAL_CONTEXT_FACTORY_TAG+"\" argument");
				}
				else
				if ((providerURL = configuration.getAttributeStringValue(DIRECTORY_PROVIDER_URL_TAG, null))==null) {
					throw new IllegalArgumentException("configuration should contain \""+DIRECTORY_PROVIDER_URL_TAG+"\" argument");
				}
	

				// The raw map is passed straight to JNDIDirectory. Only the initial context
				// factory and provider URL are put here.
				Map env = new HashMap(3);
				
				env.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
				env.put(Context.PROVIDER_URL, providerURL);
				
				nameTranslatorClass = configuration.getAttributeStringValue(NAME_TRANSLATOR_CLASS_TAG, DEFAULT_NAME_TRANSLATOR_CLASS);
				ICompoundNameTranslator nameTranslator = null;
				
				try {
					Class cls = Class.forName(nameTranslatorClass);
					// The translator class needs a public no-argument constructor. Any failure to
					// load or create it is reported as IllegalArgumentException.
					nameTranslator = (ICompoundNameTranslator)cls.newInstance();
				}
				catch (Exception e) {
					throw new IllegalArgumentException("Name translator class\""+nameTranslatorClass+"\" cannot be created:\n"+e);
				}
				
				directory = new JNDIDirectory(env, nameTranslator);
			}
			else
			if (kind.equals(FILE_DIRECTORY)) {
				String rootFolder;
				String backupFolder;
				String pluginsFolder = null;

                // If this creates an outward provider, the root path comes from the remote initial
                // reference below and the local rootFolder attribute is ignored.
                initSocketOutwardAdapter(configuration);

				// get the initial reference to the remote directory
				if (initRefProvider != null) {
					XMLData initRefData = new XMLData();
					initRefData.setAttributeValue("name", DIRECTORY_ROOT_PATH);
					initRefData.setAttributeValue("kind", "");

					try {
						// The reference is split on File.pathSeparator into root and optional
						// backup. For example, "/data:/bak" on Unix gives root "/data" and backup
						// "/bak". With more than two parts there is no backup.
						String[] paths = getInitialReference(initRefData).split(File.pathSeparator);
						System.err.println("#### " + Arrays.toString(paths));
						rootFolder = paths[0];
						backupFolder = paths.length == 2 ? paths[1] : null;
					}
					catch (CannotConnectException e) {
						GlobalSystem.getLogFacility().error().write(e);
						throw new DirectoryException("Cannot get an initial reference to remote directory!");
					}
				}
				// resolve the root folder config locally
				else {
					rootFolder = configuration.getAttributeStringValueSubst(ROOT_FOLDER_TAG, null);
					backupFolder = configuration.getAttributeStringValueSubst(BACKUP_FOLDER_TAG, null);
					pluginsFolder = configuration.getAttributeStringValueSubst(PLUGINS_FOLDER_TAG, null);
				}

				if (rootFolder == null) {
					throw new IllegalArgumentException("configuration should contain \""+ROOT_FOLDER_TAG+"\" argument");
				}
				
				directory = new FileDirectory(rootFolder, backupFolder, pluginsFolder) ;
                // register the external trigger command handler
                ((FileDirectory) directory).registerCmdHandlers();
    
				// Objects home must be set before initInwardAdapters, which reads it to clean the
				// folder on start.
				setObjectsHome(System.getProperty("objectsHome", ""));
				
				userHomeBase = System.getProperty("directoryUserHomeBase");
				
				if (userHomeBase == null) {
					GlobalSystem.getLogFacility().warning().write("System property \"directoryUserHomeBase\" is not set.");
				}
				
				// Drops a single leading '/', so "/users" becomes "users" and the home paths are
				// relative. An empty property would throw here at charAt(0). A null base gives a
				// userHomeSystem of "null/system".
				userHomeBase = (userHomeBase == null || userHomeBase.charAt(0) != '/') ? userHomeBase : userHomeBase.substring(1);
				userHomeSystem = userHomeBase+"/"+USER_SYSTEM;
                
                // Runs last, because the inward adapter is attached to the directory created
                // above, which must be a FileDirectory backend.
                initInwardAdapters(configuration);
            }
			else
			if (kind.equals(FILE_REMOTE_DIRECTORY)) {
				final XMLData outwardAdapterConfig = configuration.getDocumentPart(OUTWARD_ADAPTER_ELEMENT);

				if (outwardAdapterConfig == null) {
					throw new IllegalArgumentException("configuration should contain \""+OUTWARD_ADAPTER_ELEMENT+"\"  sub-element");
				}

                initSocketOutwardAdapter(configuration);

				// get the initial reference to the remote directory
				try {
					String ref = getInitialReference(outwardAdapterConfig);

					setObjectsHome(System.getProperty("objectsHome", ""));

					// substitute the property variables
					outwardAdapterConfig.setAttributeValue("reference", ref);

				}
				catch (Exception e) {
					GlobalSystem.getLogFacility().error().write(e);
					throw new DirectoryException("Cannot get an initial reference to remote directory!");
				}

				directory = new FileDirectoryProxy(outwardAdapterConfig) ;
				remoteMode = true;
				
				userHomeBase = System.getProperty("directoryUserHomeBase");
				
				if (userHomeBase == null) {
					GlobalSystem.getLogFacility().warning().write("System property \"directoryUserHomeBase\" is not set.");
				}
				
				userHomeBase = (userHomeBase == null || userHomeBase.charAt(0) != '/') ? userHomeBase : userHomeBase.substring(1);
				userHomeSystem = userHomeBase+"/"+USER_SYSTEM;
			}
			else {
				throw new IllegalArgumentException("configuration contains unknown value="+kind+" of the argument \""+DIRECTORY_KIND_TAG+'"');
			}

			GlobalSystem.getLogFacility().info().write("DIRECTORY SYSTEM has been initialized with the class \""+directory.getClass().getName()+'"');

		}
		else if (!inwardAdapterSet) {
			if (kind.equals(FILE_DIRECTORY)) {
                //inwardAdapterSet will be set to true if success
			    initInwardAdapters(configuration);
			}
		}
	}

    private static void cleanObjectsHome(IDirectory directory, String objectsHome) throws DirectoryException {
        if (Boolean.getBoolean("cleanObjectsHomeOnStart")) {
            if (Objects.nonNull(directory) && Objects.nonNull(objectsHome)) {
                // Runs only when the cleanObjectsHomeOnStart system property is true. Objects home
                // can still be null here if it was never set, and in that case the clean is
                // skipped.
                cleanFolderContents(directory, convertStringToCompoundName(objectsHome, "/"));
            }
        }
    }

    @ParametersAreNonnullByDefault
    private static void cleanFolderContents(IDirectory directory, CompoundName folderName) throws DirectoryException {
        if (directory.containsResource(folderName)) {
            GlobalSystem.getLogFacility().debug().write(new Object[]{"Cleaning objects home ", folderName, "..."});
            directory.removeFolder(folderName);
            try {
                // wait a moment, then verify the folder is removed
                Thread.sleep(1500);
                verifyFolderRemoved(directory, folderName);
            } catch (InterruptedException e) {
                GlobalSystem.getLogFacility().error().write(new Object[]{"Cleaning objects home ", folderName, " has failed due to ", e}, true);
                Thread.currentThread().interrupt();
            }
        }
    }

    @ParametersAreNonnullByDefault
    private static void verifyFolderRemoved(IDirectory directory, CompoundName folderName) throws DirectoryException {
        // Collects every resource still present under the folder, through all subfolders. An empty
        // result counts as success.
        ArrayList<CompoundName> resultResourceNames = collectResourceNames(directory, folderName, new ArrayList<>());
        boolean isRemoved = resultResourceNames.isEmpty();
        String message = String.format("Cleaning objects home %s - %s.", folderName, isRemoved
            ? "succeeded" : "failed");
        if (isRemoved) {
            GlobalSystem.getLogFacility().debug().write(message);
        } else {
            String format = formatFolderContent(directory, folderName, resultResourceNames
                    .toArray(new CompoundName[0]));
            final String suffix = " Either the folder is in use or there is a problem with the file access permissions.";
            if (format.isEmpty()) {
                throw new IllegalStateException(message + suffix);
            } else {
                throw new IllegalStateException(message + suffix + " Folder content: " + format + ".");
            }
        }
    }

    @ParametersAreNonnullByDefault
    @Nonnull
    private static ArrayList<CompoundName> collectResourceNames(IDirectory directory, CompoundName folderName, ArrayList<CompoundName> result)
        throws DirectoryException {
        if (directory.containsResource(folderName)) {
            // Resources are gathered before recursing into subfolders. Null names are skipped.
            for (CompoundName compoundName : directory.listResourceNames(folderName, true)) {
                if (compoundName != null) {
                    result.add(compoundName);
                }
            }
            for (CompoundName compoundName : directory.listFolderNames(folderName, true)) {
                if (compoundName != null) {
                    collectResourceNames(directory, compoundName, result);
                }
            }
        }
        return result;
    }

    @ParametersAreNonnullByDefault
    @Nonnull
    private static String formatFolderContent(IDirectory directory, CompoundName folderName, CompoundName[] resourceNames) throws DirectoryException {
        return resourceNames.length > 0
                ? "[" + resourceNames.length + "]: " +
                UtilityFunctions.objectArrayToString(resourceNames, ";", false, "{}", "")
                : "";
    }

	private static void initSocketOutwardAdapter(XMLData configuration) {
        SocketInitRefProviderOutwardAdapter factory = SocketInitRefProviderOutwardAdapter.create(configuration);

        // Keeps any provider set earlier if create returns null.
        if (null != factory) {
            initRefProvider = factory;
        }
    }

	private static void initInwardAdapters(XMLData configuration) throws DirectoryException {
		final String objectsHome = DirectorySystem.objectsHome;
		initInitRefProviderInward(configuration, directory, objectsHome);
	}

    private static void initInitRefProviderInward(XMLData configuration, IDirectory directory,
                                                  String objectsHome) throws DirectoryException {
        XMLData inwardAdapterConfig = configuration.getDocumentPart("InitRefProvider", false);
        
        if (inwardAdapterConfig != null) {
            // When no kind is given, SOCKETS is used. Any other kind fails fast, and the
            // comparison ignores case.
            String kind = inwardAdapterConfig.getAttributeStringValue("kind", "SOCKETS");

            if ("SOCKETS".equalsIgnoreCase(kind)) {
                // create the inward initial reference provider
                IInitRefProviderInwardAdapter inwardAdapter = SocketInitRefProviderInwardAdapter.create(inwardAdapterConfig);

                // clean objects home
                cleanObjectsHome(directory, objectsHome);

                // prepare inwardAdapter for FileDirectory
                inwardAdapterConfig = configuration.getDocumentPart(INWARD_ADAPTER_ELEMENT);

                if (null != inwardAdapterConfig) {
                    // The cast assumes the current directory is a backend, which it is in the FILE
                    // path. inwardAdapterSet becomes true only when an InwardAdapter element
                    // exists.
                    DirectoryAdapterFactory.createInwardDirectoryAdapter(inwardAdapterConfig, (IDirectoryBackend) DirectorySystem.directory);
                    inwardAdapterSet = true;
                }

                if (null != inwardAdapter) {
                    try {
                        inwardAdapter.connect();
                        GlobalSystem.getLogFacility().debug().write(0, "Initial reference provider for directory is ready to accept requests.");
                    }
                    catch (Exception ex) {
                        throw new IllegalStateException("Fail to setup initial directory reference provider. Reason: " + ex.getMessage());
                    }
                }
            }
            else {
                throw new IllegalStateException(kind + " is not a valid InitRefProviderInwardAdapter kind. config="
                                + inwardAdapterConfig);
            }
        }
    }

	/**
	 * 
	 * Perform default initialization of the DirectorySystem. By default FILE_DIRECTORY will be initialized
	 * with the current working directory as the root folder.
	 * 
	 * @throws DirectoryException
	 */
	public static final void initializeDefault() throws DirectoryException {
		initializeDefault(null);
	}
	
	public static final void initializeDefault(String rootFolder) throws DirectoryException {
		if (rootFolder == null) {
			// "." resolves against the process working directory, giving a path such as "/work/.".
			rootFolder = new File(".").getAbsolutePath();
		}

		XMLData defConfiguration = new XMLData();
		defConfiguration.setAttributeValue(DIRECTORY_KIND_TAG, FILE_DIRECTORY);
		defConfiguration.setAttributeValue(ROOT_FOLDER_TAG, rootFolder);

		initialize(defConfiguration);
	}
	
	/**
	 * Get an initial reference to access the directory. 
	 * This method calls the appropriate initial reference provider
	 * to get the directory reference URL.
	 * 
	 * @param outwardConfiguration XMLData object containing all parameters needed 
	 * to retrieve the initial reference (for the URL protocol it, in particular, is
	 * the HOST:PORT where this information can be got).
	 * 
	 * @return String initial reference.
	 * @throws CannotConnectException
	 */
	public static String getInitialReference(XMLData outwardConfiguration) throws CannotConnectException {
		// Retries without limit (-1) when waiting for other components, otherwise tries once.
		return DirectorySystem.getInitialReference(outwardConfiguration, GlobalSystem.isWaitForOtherComponents() ? -1 : 1);
	}

	/**
	 * Get an initial reference to access the directory. 
	 * This method calls the appropriate initial reference provider
	 * to get the directory reference URL.
	 * 
	 * @param outwardConfiguration XMLData object containing all parameters needed 
	 * to retrieve the initial reference (for the URL protocol it, in particular, is
	 * the HOST:PORT where this information can be got).
	 * @param retries The number of retries to connect
	 * 
	 * @return String initial reference.
	 * @throws CannotConnectException
	 */
	public static String getInitialReference(XMLData outwardConfiguration, int retries) throws CannotConnectException {
		if (GlobalSystem.isUninitializing()) {
			throw new CannotConnectException("Process goes down.");
		}
		
		// Requires that an outward provider was installed first, because initRefProvider is not
		// checked for null here.
		String ref = initRefProvider.getInitialReference(outwardConfiguration, retries);
		
		if (ref == null) {
			// A failed lookup marks the process unhealthy before it throws.
			GlobalSystem.setProcessIsHealthy(false, false);
			throw new CannotConnectException(initRefProvider.getClass()+" cannot get initial directory reference using "+outwardConfiguration);
		}

		GlobalSystem.getLogFacility().debug().write(0, "Initial directory reference was successfully retrieved.");

		return ref;
	}
	
	/**
	 * Returns IDirectory object which represents underlying data storage.
	 * The method must be called after DirectorySystem.initialize() has been called.
	 * 
	 * @return IDirectory object.
	 */
	public static IDirectory getDirectory()
	{
		if (directory == null) {
			throw new IllegalStateException("DirectorySystem has not been initialized\nCall DirectorySystem.initialize() first");
		}

		return directory;
	}
	
	public static CompoundName convertStringToCompoundName(String name, String delimeter) {
		Properties syntax = new Properties(); 
		syntax.setProperty("jndi.syntax.separator", delimeter); 
		syntax.setProperty("jndi.syntax.direction", "left_to_right");
		
		CompoundName result = null;
		
		try {
			// Returns null for a name that cannot be parsed, so callers must check for null.
			result = new CompoundName(name, syntax);
		}
		catch (InvalidNameException e) {}
		
		return result;
	}	
	
	public static String convertCompoundNameToString(CompoundName name, String delimeter) {
		int length = name.size();
		StringBuilder result  = new StringBuilder();

		// Joins the components with the delimiter and no leading delimiter. For example, {"a","b"}
		// with "/" gives "a/b".
		for (int i = 0; i < length; ++i) {
		   result.append(name.get(i));
		   if (i < length - 1) { 
			   result.append(delimeter);
		   }
		}
		
		return result.toString();
	}
	
	/**
	 * Get the User home base directory.
	 * 
	 * @return the userHomeBase
	 */
	public static String getUserHomeBase() {
		return userHomeBase;
	}

	/**
	 * Get the User home system directory.
	 * 
	 * @return the userHomeSystem
	 */
	public static String getUserHomeSystem() {
		return userHomeSystem;
	}
	
	
	public static String getUserPreferencesHome() {
		if (GlobalSystem.getUserTicket() != null) {
			return getUserPreferencesHome(GlobalSystem.getUserTicket());
		}
		else {
			return getUserPreferencesHomeSystem();
		}
	}
	
	public static String getUserPreferencesHome(UserTicket userTicket) {
		return getUserPreferencesHome(userTicket, false);
	}
	
	/**
	 * Get the user preferences home directory.
	 * 
	 * @param userTicket User whose preferences home we want to get
	 * 
	 * @return String user preferences home
	 */
	public static String getUserPreferencesHome(UserTicket userTicket, boolean hiddenDir) {
		// For a user with id "bob" in hidden mode this gives base + "/.bob". An id that is one of
		// the current ticket's groups gets "group_" inserted before it.
		return userTicket != null ? (userHomeBase+"/"+(hiddenDir?HIDDEN_PROFILE_USER_PREFIX:"")+ getProfilePrefix(userTicket.getUserId()) + userTicket.getUserId()) : null;
	}

    private static String getProfilePrefix(String userId) {
        String profilePrefix = "";
        if (GlobalSystem.isUseSecurity()) {
            try {
                // Group membership is checked against the global current ticket's groups, not the
                // ticket that was passed in.
                if (UtilityFunctions.indexOfInArray(userId, SecuritySystem.getInstance().getAdminAssistant().getGroups(GlobalSystem.getUserTicket())) >= 0 ) {
                    profilePrefix = GROUP_PROFILE_PREFIX;
                }
            } catch (SecurityAssistantException e) {
                // just forget about the group
                GlobalSystem.getLogFacility().warning().write(e);
            }
        }
        return profilePrefix;
    }

    /**
	 * The only one user with write permissions in user home base is a USER_SYSTEM user.
	 * So the folder userHomeSystem can be used as a write user's home (generally it is a "system" profile).
	 * 
	 * @return String write user's home path or null
	 */
	public static String getUserPreferencesHomeSystem() {
		return userHomeSystem != null && userHomeSystem.length() > 0 ? userHomeSystem : null;
	}
	
	/**
	 * 
	 * @return empty string or underlying rootpath
	 */
	public static String getRootPath() {
        if (directory instanceof FileDirectory) {
            return ((FileDirectory)directory).getRootFolder().toString();
        } else {
            return "";
        }
	}
	
	/**
	 * 
	 * @return String  the root folder path in the directory where the component objects are located
	 */
	public static final String getObjectsHome() {
		// A null or empty value falls back to "/Objects".
		return objectsHome != null && objectsHome.length() > 0 ? objectsHome : DEFAULT_OBJECTS_HOME;
	}
	
	public static final void setObjectsHome(String objectsHome) {
		DirectorySystem.objectsHome = objectsHome;
		
		GlobalSystem.getLogFacility().info().write("objectsHome is "+ getObjectsHome());
	}
	
	public static final String getObjectName(IAdapterConfigProvider provider) {
		return getObjectsHome()+"/"+provider.getAdapterKind()+"/"+provider.getAdapterName();
	}

    private static SharesInfo sharesInfo = null;

    public static void setSharesInfo(SharesInfo sharesInfo) {
        // Only the first value set is kept, and later calls are ignored. loadSharesInfo, however,
        // can still reload the contents.
        if (DirectorySystem.sharesInfo == null) {
            DirectorySystem.sharesInfo = sharesInfo;
        }
    }

    public static SharesInfo getSharesInfo() {
        return sharesInfo;
    }

    public static void initializeSecureWrapperIfNeeded() {
        // use secure wrapper for remote file directories
        if (sharesInfo != null && sharesInfo.isEnforce() && directory instanceof FileDirectoryProxy) {
            directory = new SecureDirectoryWrapper(directory, sharesInfo);
        }
    }

    private static String getProcessSharesFileName() {
        return "/" + GlobalSystem.getProcessType()+"_"+SHARES_FILE_NAME;
    }

    private static String getDefaultSharesFileName() {
        return "/" + SHARES_FILE_NAME;
    }

    public static boolean loadSharesInfo() {
        // Obtain current shares configuration
        // Shares file to use: Process related Shares file if found otherwise default Shares file
        String sharesFileName = SecurityUtilities.findResourceInUserProfile(getProcessSharesFileName());
        if (sharesFileName == null) {
            sharesFileName = SecurityUtilities.findResourceInUserProfile(getDefaultSharesFileName());
        }
        if (sharesFileName != null) {
            try { // take named resource
                 XMLData shareConfig = XMLData.createOnResource(SimpleDirectoryAccess.retrieveResource(sharesFileName));
                 if (sharesInfo == null) {
                     sharesInfo = new SharesInfo(shareConfig);
                 } else {
                     sharesInfo.clear();
                     sharesInfo.loadFromXML(shareConfig);
                 }
                 defineShareForUserHome();
                return true;
            } catch(Exception ignored) {
                // Even when loading fails, the user home share is still defined.
                defineShareForUserHome(); // define default share to a user home folder
                return false;
            }
        }
        return false;
    }

    public static void defineShareForUserHome() {
        // With no current ticket this uses the system home. If that is also null, the conversion
        // may give null.
        CompoundName compoundName = convertStringToCompoundName(getUserPreferencesHome(), "/");
        defineShareForUserHome(compoundName);
    }
    /**
     * Ensures that default share definition is meaningful and connected
     * to real resource in directory. The folder is created if it does not exist.
     */
    public static void defineShareForUserHome(final CompoundName compoundName) {
        try {
        if (sharesInfo == null) {
            sharesInfo = new SharesInfo();
        }
        // set share definition details
            if (directory.containsResource(compoundName)) {
                if (directory.isFolder(compoundName)) {
                    sharesInfo.addShare(HOME_SHARE_PREFIX, compoundName);
                } else {
                    GlobalSystem.getLogFacility().error().write("Cannot define share for user home: " + compoundName);
                }
            } else {
                directory.createFolder(compoundName);
                sharesInfo.addShare(HOME_SHARE_PREFIX, compoundName);
            }
            // Shares are cleared back to null if nothing was registered, so a later setSharesInfo
            // can take effect.
            if (sharesInfo.getShareCount() == 0) {
                sharesInfo = null;
            }
        } catch (DirectoryException e) {
            // cannot do more
        }
    }

    public static void main(String[] args) {
        XMLData xmlNode = new XMLData("c:/temp/bootstrap.xml");
        XMLData directory = xmlNode.getDocumentPart(new XMLDataPathElement("Directory"));
        try {
            initialize(directory);
            if (loadSharesInfo()) {
                for (String id : sharesInfo.getAllShareIdentifiers()) {
                    System.out.println(sharesInfo.getShareCompoundName(id).toString());
                }
            }
        } catch (DirectoryException ignored) {
            // do nothing
        }
    }
}
