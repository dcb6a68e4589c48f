package com.zalrizo.security.permissions;

import com.zalrizo.security.SecurityService;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.text.TextFormatter;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * This permission class defines access rules to file system resources. The
 * functionality of permission is defined by the parameters:
 * <ul>
 * <li><i>permit</i> - determines whether files, objected by
 * <i>exceptFor</i> parameter, should be set as permitted or denied.</li>
 * <li><i>exceptFor</i> - comma separated list of exceptions. The variable
 * <i>networkDrives</i> is expanded to the comma separated list of network
 * drives.</li>
 * <li><i>entities</i> - XML with separate permissions per entity type and
 * access type.</li>
 * </ul>
 * Permission resolves isAllowed operation with arguments, describing absolute
 * path. Permission supports removing of the trailing path separators
 * (slash or backslash).
 * <p>
 * Permission object makes additional validation of <i>exceptFor</i> parameter
 * to exclude non-existing paths. If entry of exceptFor list ends with a drive
 * colon, the path separator is appended to it.
 */
public class FileSystemAccess extends BasePermission {
    /**
     * Only serialized state is the parameter container, the cached path set, the network drive
     * cache and the entity map.
     */
    private static final long	serialVersionUID		= 1L;

    /*- Permission construction parameters IDs **/
    private static final String	permitParam				= "permit";

    private static final String	exceptForParam			= "exceptFor";

    private static final String	entitiesParam			= "entities";

    /**
     * Single separator used both to split exceptFor entries and to join merged lists, so entries
     * themselves cannot contain a comma.
     */
    private static final String	separator				= ",";

    private static final String	permissionName			= "FileSystemAccess";

    private static final String	networkDrivesParam		= "networkDrives";

    /* default values **/
    private static final boolean	defaultPermit		= true;

    /**
     * Empty exceptFor yields no exceptions, so the permit flag alone decides every path.
     */
    private static final String defaultExceptFor	= "";

    /* empty entities value **/
    private static final String emptyEntities = "";

    /**
     * Paths that was already checked for existence. Paths in a set contain only
     * normalized paths
     */
    private Set<String> validPaths = new HashSet<String>();

    /**
     * Filled on the first expansion of the networkDrives variable and never refreshed for this
     * instance, so drives mapped later are not seen.
     */
    private String		networkDrivesCache;

    public enum EntityType {
        tradeEntity, window, report, template, exportReport, desktopAction
    }

    public enum AccessType {
        Open, Save, Custom
    }

    /**
     * Per entity and access type overrides; a missing pair falls back to this permission itself in
     * getPermission.
     */
    private Map<EntityType, Map<AccessType, FileSystemAccess>> entityPermissions = new HashMap<EntityType, Map<AccessType,FileSystemAccess>>();

    private static final String entityTag = "Entity";
    private static final String typeAttribute = "type";

    /**
     * Returns permission (filesystem access) for entities
     * @param type entity type or null
     * @param accessType file access type or null
     * 
     * @return file system access permission. If no permission found then default permission is returned
     */
    public static FileSystemAccess getPermission(EntityType type, AccessType accessType) {
        // Stays null when the granted permission is absent or of another class, so callers must
        // handle a null result.
        FileSystemAccess result = null;
        BasePermission permission = null;

        permission = SecurityService.getGrantedPermission(GlobalSystem.getUserTicket(), GlobalSystem.getProcessType(),
                permissionName);
        if (permission instanceof FileSystemAccess) {
            FileSystemAccess entityPermission = null;
            // Either argument being null skips the entity lookup and returns the top level
            // permission.
            if (type != null && accessType != null) 
            {
                Map<AccessType,FileSystemAccess> types = ((FileSystemAccess)permission).entityPermissions.get(type);
                if (types != null)
                {
                    entityPermission = types.get(accessType);
                }
            }
            if (entityPermission != null) {
                result = entityPermission;
            } else {
                result = (FileSystemAccess) permission;
            }
        }

        return result;
    }

    /**
     * Returns default permission (filesystem access)
     * 
     * @return file system access permission. If no permission found then default permission is returned
     */
    public static FileSystemAccess getDefaultPermission() {
        return getPermission(null, null);
    }

    /**
     * Creates the new instance of FileSystemAccess
     * 
     * @param appName
     *            string containing application name for which this permissions
     *            works
     * @param permissionId
     *            string containing permission identificator
     * @param sourceParameters
     *            parameters container for setting up this permission
     * @exception BadConfigInfoException
     *                if the <i>entities</i> parameter is not valid
     */
    public FileSystemAccess(String appName, String permissionId,
            IParameterContainer sourceParameters) {
        super(appName, permissionId, sourceParameters);

        String value = (String) sourceParameters.getParameterValue(entitiesParam);
        if (value != null && value.trim().length() > 0)
        {
            try
            {
                // Entity permissions are built once here; a parse error surfaces as
                // BadConfigInfoException instead of an XML exception.
                initEntityPermissions(XMLData.valueOfWithException(value));
            }
            catch (XMLBadDataException ex)
            {
                throw new BadConfigInfoException(ex);
            }
        }
    }

    /**
     * Merges permission with merged FileSystemAccess permission.
     * 
     * 
     * @param mergedPermission
     *            permission to join with this permission
     */
    @Override
    public void merging(BasePermission mergedPermission) {
        // Permissions with a different name are left untouched.
        if (equalsByName(mergedPermission)) {
            // build list of parameters
            Boolean value = (Boolean) getParameters().getParameterValue(
                    permitParam);
            boolean thisPermit = (value != null) ? value.booleanValue()
                    : defaultPermit;
            String exceptForString = (String) getParameters()
                    .getParameterValue(exceptForParam);
            if ( exceptForString == null ) exceptForString = defaultExceptFor;

            value = (Boolean) mergedPermission.getParameters().getParameterValue(
                    permitParam);
            boolean otherPermit = (value != null) ? value.booleanValue()
                    : defaultPermit;
            String otherExceptFor = (String) mergedPermission.getParameters()
                    .getParameterValue(exceptForParam);
            if ( otherExceptFor == null ) otherExceptFor = defaultExceptFor;

            String mergedExceptions;
            // Same permit flag: both exception lists mean the same thing. Allowed lists are united;
            // of denied lists only the paths both deny are kept, so either permission's grants stay.
            if (thisPermit == otherPermit) {
                mergedExceptions = thisPermit ? mergeDeniedExceptions(exceptForString, otherExceptFor)
                        : mergeExceptions(exceptForString, otherExceptFor);
            } else if (thisPermit) {
                // Flags differ: the result is permit-mode, and denied entries of this list covered
                // by the other list's allowed entries are dropped. Example: this denies
                // "c:\a,c:\b", other allows "c:\a" -> merged denies "c:\b".
                mergedExceptions = mergeDifferentExceptions(exceptForString, otherExceptFor);
                // A mixed merge always resolves to permit, the more permissive default.
                thisPermit = defaultPermit;
            } else {
                mergedExceptions = mergeDifferentExceptions(otherExceptFor, exceptForString);
                thisPermit = defaultPermit;
            }

            /*-- merging entities **/
            XMLData entitiesXml = XMLData.newInstance(permissionName);

            // Only entity entries present in this permission are kept; types existing only in the
            // merged permission are not added.
            if ( entityPermissions != null && ((FileSystemAccess)mergedPermission).entityPermissions != null)
            {
                for (Map.Entry<EntityType,Map<AccessType,FileSystemAccess>> type: entityPermissions.entrySet())
                {
                    XMLData typeXml = XMLData.newInstance(entityTag);
                    typeXml.setAttributeValue(typeAttribute, type.getKey().toString());
                    entitiesXml.addData(typeXml);
                    for (Map.Entry<AccessType,FileSystemAccess> access: type.getValue().entrySet())
                    {
                        Map<AccessType,FileSystemAccess> mergedT = ((FileSystemAccess)mergedPermission).entityPermissions.get(type.getKey());
                        AccessType accessType = access.getKey();
                        FileSystemAccess accessPermission = access.getValue();
                        if (mergedT != null)
                        {
                            FileSystemAccess mergedAccess = mergedT.get(accessType);
                            // Nested merge mutates the entity permission in place before it is
                            // serialized back.
                            if (mergedAccess != null) accessPermission.merging(mergedAccess);
                        }
                        XMLData accessXml = XMLData.newInstance(accessType.toString());
                        
                        value = (Boolean)accessPermission.getParameters().getParameterValue(permitParam);
                        accessXml.setAttributeValue(permitParam, (value == null ? defaultPermit : value.booleanValue()));
                        
                        exceptForString = (String)accessPermission.getParameters().getParameterValue(exceptForParam);
                        accessXml.setAttributeValue(exceptForParam,  exceptForString == null ? defaultExceptFor : exceptForString); 
                        typeXml.addData(accessXml);
                    }
                }
            }
            // Entities XML is rebuilt and stored so the parameter container stays consistent with
            // the merged map.
            String entitiesString = entityPermissions.isEmpty()? emptyEntities : entitiesXml.toString();
            getParameters().setParameterValue(entitiesParam, entitiesString);
            getParameters().setParameterValue(permitParam, thisPermit);
            getParameters().setParameterValue(exceptForParam, mergedExceptions);
        }
    }

    /**
     * Returns a list of allowed paths, that should be opened, when open paths
     * as given argument. If exceptFor is defined as positive list, paths should
     * be added, but in case of negation list should be removed.
     * 
     * @param openPaths
     *            paths about to access
     * @return paths that should be accessed
     */
    public String[] getAdjustedPaths(String[] openPaths) {
        Boolean value = (Boolean) getParameters().getParameterValue(
                permitParam);
        boolean permit = (value != null) ? value.booleanValue() : defaultPermit;
        Set<String> exceptForList = getExceptForPaths();
        // Permit with no exceptions: every requested path is allowed unchanged.
        if ( permit && exceptForList.size() == 0 ) {
            // already allowed
            return openPaths;
        }

        // for alternative results (nested paths are removed)
        String[] paths = exceptForList.toArray(new String[exceptForList.size()]);
        // Drops nested exceptions so only the outermost path of each chain remains. Example:
        // "c:\a" and "c:\a\b" leave "c:\a". Removal from the set does not disturb the array being
        // iterated.
        for (int i = 0; i < paths.length; i++) {
            for (int j = i + 1; j < paths.length; j++) {
                if (isSubPath(preparePath(paths[j]), preparePath(paths[i]))) {
                    exceptForList.remove(paths[i]);
                } else if (isSubPath(preparePath(paths[i]), preparePath(paths[j]))) {
                    exceptForList.remove(paths[j]);
                }
            }
        }
        LinkedHashSet<String> result = new LinkedHashSet<String>(Arrays.asList(openPaths));
        // Permit mode: a requested path inside any denied path is removed.
        if ( permit ) {
            for (String open: openPaths) {
                for (String deny: exceptForList) {
                    if (isSubPath(preparePath(deny), preparePath(open))) {
                        result.remove(open);
                    }
                }
            }
        } else {
            for (String open: openPaths) {
                for (String allow: exceptForList) {
                    // Deny mode: a requested path that is a parent of an allowed path is replaced
                    // by that allowed path, narrowing access to what is permitted.
                    if (isSubPath(preparePath(open), preparePath(allow))) {
                        result.remove(open);
                        result.add(allow);
                    }
                }
                // Requested paths that are still not allowed after narrowing are dropped.
                if ( !isAllowedPath(open) ) {
                    result.remove(open);
                }
            }
        }
        
        return result.toArray(new String[result.size()]);
    }

    /**
     * Checks if the given path is allowed to open according to permission
     * settings
     * 
     * @param pathToCheck
     *            the path to open
     * @return true - path is allowed to open, false - is forbidden
     */
    public boolean isAllowedPath(String pathToCheck) {
        Boolean value = (Boolean) getParameters().getParameterValue(
                permitParam);
        boolean result = (value != null) ? value.booleanValue() : defaultPermit;
        Set<String> exceptForList = getExceptForPaths();
        // Permit flag is inverted on the first matching exception; a path matches at most once.
        if (exceptForList != null && exceptForList.size() > 0) {
            String path = preparePath(pathToCheck);
            for (String forbiddenPath : exceptForList) {
                if (isSubPath(preparePath(forbiddenPath), path)) {
                    result = !result;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Checks whether prefix string is a subpath of text string
     * @param prefixPath prefix path in system notation
     * @param testPath path to test for being subpath to prefix
     * @return true - if test path is in prefix path
     */
    protected boolean isSubPath(String prefixPath, String testPath) {
        int pathLength = testPath.length();
        int forbiddenLength = prefixPath.length();
        // Match only on whole path components: "c:\ab" is not under "c:\a", but "c:\a\b" and
        // "c:\a" itself are. Both arguments must already be prepared with backslashes.
        return (pathLength >= forbiddenLength
                && testPath.startsWith(prefixPath) && (pathLength == forbiddenLength
                || (pathLength > forbiddenLength && testPath.charAt(prefixPath
                        .length()) == '\\')));
    }

    /**
     * Replaces all slashes with backslashes, and eliminate
     * last slash. Also it makes lower case.
     * 
     * @param path path containing separators other then backslashes
     * @return path with backslash separators
     * 
     * @see File
     */
    protected String preparePath(String path) {
        // Lower casing makes all comparisons case insensitive, as on Windows file systems.
        String result = path.replaceAll("/", "\\\\");
        return removeLastSlash(result).toLowerCase();
    }

    /**
     * Eliminate trailing slashes and backslashes if exist
     * @param path path that possibly ends with slash or backslash
     * @return string without ending slashes 
     */
    protected String removeLastSlash(String path) {
        // Loops to strip any number of trailing separators; an all-separator path becomes empty.
        while ( path.length() > 0 && (path.charAt(path.length() - 1) == '\\' || path.charAt(path.length() - 1) == '/') ) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Splits path into parts, and creates the result list. Each item of the list
     * is one of parts of original path, starting from top.
     * For example: path /test1/test2/test3 split by "/" and joined with "/" results in the list:
     * "", /test1, /test1/test2, /test1/test2/test3
     * 
     * @param path the path to be divided
     * @param splitRegex delimiter used for splitting path
     * @param joinString string for joining parts (back slash '\' etc.)
     * @return list of parts along calling path
     */
    protected String[] getSubPaths(String path, String splitRegex, String joinString) {
        // String.split drops trailing empty parts, so a path ending in the delimiter yields no
        // empty last entry.
        String[] parts = path.split(splitRegex);
        String[] result = new String[parts.length];
    
        StringBuilder longPath = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            longPath.append(parts[i]);
            result[i] = longPath.toString();
            longPath.append(joinString);
        }
        return result;
    }

    /**
     * Returns true if any access to disk is forbidden
     * 
     * @return boolean indicator is any of disks denied for access
     */
    public boolean isAnyDenied() {
        Boolean intResult = (Boolean) getParameters().getParameterValue(
                permitParam);
        boolean result = (intResult != null) ? intResult.booleanValue()
                : defaultPermit;

        Set<String> exceptForList = getExceptForPaths();
        // True when the default is deny or when at least one existing exception path is
        // configured.
        return (!result || exceptForList.size() > 0);
    }

    /**
     * Returns true if everything is forbidden
     * 
     * @return boolean indicating all accesses to disk is forbidden
     */
    public boolean isEverythingForbidden() {
        Boolean intResult = (Boolean) getParameters().getParameterValue(
                permitParam);
        boolean result = (intResult != null) ? intResult.booleanValue()
                : defaultPermit;

        Set<String> exceptForList = getExceptForPaths();
        // Deny mode with no surviving exception paths means no path can be allowed.
        return (!result && exceptForList.size() == 0);
    }

    /**
     * Merges exceptions of the same type as text lists
     * directly. The resultant string contains items of both args. Duplicates
     * are removed.
     * 
     * @param exc1
     *            first string with exceptions list
     * @param exc2
     *            second string with exceptions list
     * @return concatenated lists together
     */
    protected String mergeExceptions(String exc1, String exc2) {
        // Entries are compared literally, so differing case or trailing separators survive as
        // separate entries.
        String[] aExc1 = exc1.split(separator);
        String[] aExc2 = exc2.split(separator);
        String[] exceptions = mergeArrays(aExc1, aExc2);
        StringBuilder result = new StringBuilder();
        for (String item: exceptions) {
            if ( result.length() > 0 ) {
                result.append(separator);
            }
            result.append(item);
        }
        return result.toString();
    }

    /**
     * Unites two arrays into one without duplicates.
     * @param array1 first array with non-null string items
     * @param array2 second array with non-null string items
     * @return a set of strings combined together without duplicates (all items are unique)
     */
    protected String[] mergeArrays(String[] array1, String[] array2) {
        // Linked set keeps first-seen order while removing duplicates.
        LinkedHashSet<String> set = new LinkedHashSet<String>(array1.length + array2.length);
        // merge together
        for (int i = 0; i < array1.length; i++) {
            set.add(array1[i]);
        }
        for (int i = 0; i < array2.length; i++) {
            set.add(array2[i]);
        }
        return set.toArray(new String[set.size()]);
    }

    /**
     * Merges exceptions of two lists that have different actions. Entries of the first
     * list that start with an entry of the second list are not included in the result.
     * @param fst first list of not permitted or permitted paths
     * @param excluded negated case for first list: list of permitted or not permitted paths
     * @return the resultant list 
     */
    protected String mergeDifferentExceptions(String fst, String excluded) {
        String[] aExc1 = fst.split(separator);
        String[] aExc2 = excluded.split(separator);
        ArrayList<String> exceptions = new ArrayList<String>();
        // exclude entries
        for (String item: aExc1) {
            // Only the first list's entry is lower cased, so entries of the excluded list match
            // only if already lower case.
            String lowerItem = item.toLowerCase();
            boolean found = false;
            for (String nestedItem: aExc2) {
                // an empty entry of an empty list must not match every path
                if ( !nestedItem.isEmpty() && lowerItem.startsWith(nestedItem) ) {
                    found = true;
                    break;
                }
            }
            if ( !found ) {
                exceptions.add(item);
            }
        }
        StringBuilder result = new StringBuilder();
        for (String item: exceptions) {
            if ( result.length() > 0 ) {
                result.append(separator);
            }
            result.append(item);
        }
        return result.toString();
    }

    /**
     * Merges denied paths of two permit-mode permissions. An entry of either list is kept only if
     * it lies within an entry of the other list, so the result denies what both lists deny.
     * Example: "c:\a,c:\b" and "c:\a\x" give "c:\a\x".
     * @param exc1 first list of not permitted paths
     * @param exc2 second list of not permitted paths
     * @return the resultant list
     */
    protected String mergeDeniedExceptions(String exc1, String exc2) {
        String[] aExc1 = exc1.split(separator);
        String[] aExc2 = exc2.split(separator);
        StringBuilder result = new StringBuilder();
        for (String item: mergeArrays(aExc1, aExc2)) {
            if ( isWithinAny(item, aExc1) && isWithinAny(item, aExc2) ) {
                if ( result.length() > 0 ) {
                    result.append(separator);
                }
                result.append(item);
            }
        }
        return result.toString();
    }

    private boolean isWithinAny(String path, String[] paths) {
        for (String item: paths) {
            // an empty entry of an empty list must not match every path
            if ( !item.isEmpty() && isSubPath(preparePath(item), preparePath(path)) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes parsing of exceptFor parameter, and creates a list set. Each item
     * in the list is unique
     * 
     * @return a set of paths that permission consist
     */
    private Set<String> getExceptForPaths() {
        Set<String> result = new HashSet<String>();
        String exceptForList = (String) getParameters().getParameterValue(
                exceptForParam);
        if (exceptForList != null) {
            // resolve the networkDrives variable
            IValueFiller valueFiller = new IValueFiller() {
                @Override
                public boolean fillValue(Object context, Value value) {
                    // Only the networkDrives variable is resolved here; other variables are left
                    // to the formatter.
                    if ( networkDrivesParam.equals(context) ) {
                        value.setType(3);
                        value.setValue(FileSystemAccess.this.getNetworkDrives());
                        return true;
                    } else {
                        return false;
                    }
                }
            };

            String exceptionsActual = TextFormatter.defaultFormat(exceptForList,
                    valueFiller, null, false).trim();
            // An expansion that is blank after trimming produces no exceptions.
            if ( exceptionsActual.length() > 0 ) {
                // no need to construct actual list of exceptions with zero-length lists

                String[] values = exceptionsActual.split(separator);
                for (String exceptionStr : values) {
                    // correct paths
                    String path = preparePath(exceptionStr);
                    if ( path.length() == 0 ) {
                        continue;
                    }
                    // A bare drive like "c:" gets a separator so File.exists checks the drive
                    // root. An entry that prepares to an empty string is skipped above.
                    if ( path.charAt(path.length() - 1) == ':' ) {
                        // append path
                        path += File.separatorChar;
                    }
                    // Paths that do not exist are silently dropped; once seen existing, a path is
                    // kept without checking the file system again.
                    if ( getValidPaths().contains(path) || new File(path).exists() ) {
                        result.add(path);
                        getValidPaths().add(path);
                    }
                }
            }
        }
        return result;
    }

    protected Set<String> getValidPaths() {
        return validPaths;
    }
    
    /**
     * Gets network drives string
     * @return string contains comma separated network drives list
     */
    protected String getNetworkDrives() {
        if ( networkDrivesCache == null ) {
            networkDrivesCache = UtilityFunctions.arrayToString(UtilityFunctions
                    .getNetworkDrives(), separator);
        }
        return networkDrivesCache; 
    }

    protected void initEntityPermissions(XMLData entitiesData) {
        // Re-initialisation replaces all earlier entity permissions.
        entityPermissions.clear();
        if (!XMLData.EMPTY_DOCUMENT.equalsDocument(entitiesData)) {
            ISizedIterator entitiesElements = entitiesData.getDocumentPartsByTagName(entityTag);
            while (entitiesElements.hasNext()) {
                XMLData entityElement = (XMLData) entitiesElements.next();
                String entityTypeStr = entityElement.getAttributeStringValue(typeAttribute);
                EntityType entityType;
                try {
                    // Entity type names must match the enum constants exactly, case included.
                    entityType = EntityType.valueOf(entityTypeStr);
                } catch (IllegalArgumentException ex) {
                    throw new BadConfigInfoException(
                            XMLException.createAttributeHasWrongValueInElement(typeAttribute,
                                    entityTag, entityTypeStr));
                }
                ISizedIterator accessTypesIterator = entityElement.getChildElements();
                while (accessTypesIterator.hasNext()) {
                    XMLData accesstypeElement = (XMLData) accessTypesIterator.next();
                    String accessTypeStr = accesstypeElement.getName();
                    AccessType accessType = null;
                    try {
                        accessType = AccessType.valueOf(accessTypeStr);
                    } catch (IllegalArgumentException ex) {
                        throw new BadConfigInfoException("Invalid access type \"" + accessTypeStr + "\"");
                    }
                    // Only attributes present in XML are set, so missing ones fall back to the
                    // defaults when read.
                    ParameterContainer params = new ParameterContainer();
                    params.addParameter(permitParam, Boolean.class);
                    if (accesstypeElement.isAttributeDefined(permitParam)) {
                        params.setParameterValue(permitParam, accesstypeElement.getAttributeBooleanValue(permitParam));
                    }
                    params.addParameter(exceptForParam, String.class);
                    if (accesstypeElement.isAttributeDefined(exceptForParam)) {
                        params.setParameterValue(exceptForParam, accesstypeElement.getAttributeStringValue(exceptForParam, defaultExceptFor));
                    }
                    // Child permissions share the parent's network drive cache and valid path set
                    // instead of keeping their own.
                    FileSystemAccess permission = new FileSystemAccess(getAppName(),
                            getPermissionId(), params) {

                        private static final long serialVersionUID = -6153345094583636827L;

                        @Override
                        protected String getNetworkDrives() {
                            return FileSystemAccess.this.getNetworkDrives();
                        }
                        @Override
                        protected Set<String> getValidPaths() {
                            return FileSystemAccess.this.getValidPaths();
                        }
                    };
                    Map<AccessType, FileSystemAccess> typeMap = entityPermissions.get(entityType);
                    if (typeMap == null)
                    {
                        typeMap = new HashMap<AccessType, FileSystemAccess>();
                        entityPermissions.put(entityType, typeMap);
                    }
                    // A duplicate entity/access pair is a configuration error rather than an
                    // override.
                    FileSystemAccess existingPermission = typeMap.put(accessType, permission);
                    if (existingPermission != null) {
                        throw new BadConfigInfoException("Entity permission \""
                                + entityType + "/" + accessType + "\" is not unique");
                    }
                }
            }
        }
    }
}
