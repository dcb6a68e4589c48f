package com.zalrizo.security.permissions;

/**
 * This class provides information about a permission to a registry.
 */
public class PermissionInfo implements IPermissionInfo {

    /** 
     * Permission alias
     */
    protected String aliases_;
    
    /**
     * Permission class name
     */
    protected String className_;
    
    /**
     * Structure which describes user permission properties (parameters)
     */
    protected IRequiredParameterContainer params_;


    /**
     * No checks are made; any argument may be null.
     */
    public PermissionInfo(String aliases, String className, IRequiredParameterContainer params)
    {
        aliases_ = aliases;
        className_ = className;
        params_ = params;
    }

    public String getAlias()
    {
        return aliases_;
    }

    public String getPermissionClassName()
    {
        return className_;
    }

    public IRequiredParameterContainer getRequiredParameterContainer()
    {
        return params_;
    }

}
