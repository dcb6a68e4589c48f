package com.zalrizo.security.assistant.directory;

/**
 * Names of folders, files and XML elements used in the security directory.
 */
interface IDirectoryDefs
{
    /** name of the security's sub-folder, in which user-data stored */
    String USERS_FOLDER = "Users";
    /** name of the security's sub-folder, in which group-data stored */
    String GROUPS_FOLDER = "Groups";

    /** 
     * Name of the file which stores object's individual permissions. 
     */
    String PERMISSIONS_FILENAME = "permissions.xml";
    /**
     * Root element of config file with permissions. 
     */
    String PERMISSIONS_ELEMENT = "Permissions";
    /**
     * Element which describes a permission.
     */
    String PERMISSION_ELEMENT = "Permission";
    /**
     * a permission's identifier
     */
    String PERMISSION_IDENTIFIER_TAG = "identifier";
    /**
     * application name (used in some permissions) 
     */
    String PERMISSION_APPLICATION_NAME_TAG = "applicationName";
    /**
     * type of permission. Used to identify permission's type, 
     * stored in definition file 
     */
    String PERMISSION_KIND_TAG = "kind";
    /**
     * Element holds list of parameters.
     */
    String PARAMETER_LIST_ELEMENT = "ParameterList";
    /**
     * Element holds value of a particular parameter.
     */
    String PARAMETER_ELEMENT = "Parameter";
    /**
     * a parameter's identifier
     */
    String PARAMETER_IDENTIFIER_TAG = "identifier";
    /**
     * a parameter value.
     */
    String PARAMETER_VALUE_TAG = "value";
    /**
     * a parameter type.
     */
    String PARAMETER_TYPE_TAG = "type";
}
