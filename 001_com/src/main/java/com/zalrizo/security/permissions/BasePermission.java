package com.zalrizo.security.permissions;

import com.zalrizo.security.permissions.xml.parameter.ITypeConverter;
import com.zalrizo.security.permissions.xml.parameter.ParameterTypeConverterRegistry;
import com.zalrizo.security.util.SecurityUtilities;

import java.security.Permission;

/**
 * Base of all permissions. A permission is named "applicationName.permissionId" and carries its
 * settings in a parameter container. The permission granted to a user is looked up by the name of
 * the permission asked for and then asked whether it implies it.
 */
public abstract class BasePermission extends Permission implements Cloneable, Comparable<BasePermission>
{
    private static final long serialVersionUID = 1L;

    public static final BasePermission[] EMPTY_ARRAY = new BasePermission[0];

    /** The application name that stands for every application. */
    public static final String ANY_APPLICATION = "*";

    private static final char NAME_SEPARATOR = '.';

    private final String appName_;
    private final String permissionId_;
    protected IParameterContainer parameters_;

    public BasePermission(String applicationName, String permissionId, IParameterContainer parameters)
    {
        // The name is "app.id", for example "myApp" and "open" give "myApp.open"; equals, hashCode
        // and equalsByName compare this name.
        super(buildPermissionName(applicationName, permissionId));
        appName_ = applicationName;
        permissionId_ = permissionId;
        // parameters_ is never null, so subclasses and getActions use it without checks.
        parameters_ = parameters != null ? parameters : new ParameterContainer();
    }

    public static String buildPermissionName(String applicationName, String permissionId)
    {
        return applicationName + NAME_SEPARATOR + permissionId;
    }

    /**
     * The name of a permission that holds for every application.
     */
    public static String buildPermissionName(String permissionId)
    {
        return buildPermissionName(ANY_APPLICATION, permissionId);
    }

    /**
     * The application name is the part of the name before the first dot.
     */
    public static String parseAppName(String permissionName)
    {
        // A name without a dot belongs to every application. The split is at the first dot:
        // "a.b.c" gives application "a" and id "b.c".
        int i = permissionName.indexOf(NAME_SEPARATOR);
        return i < 0 ? ANY_APPLICATION : permissionName.substring(0, i);
    }

    public static String parsePermissionId(String permissionName)
    {
        // Without a dot indexOf gives -1, so the whole name is the id.
        return permissionName.substring(permissionName.indexOf(NAME_SEPARATOR) + 1);
    }

    public String getAppName()
    {
        return appName_;
    }

    public String getPermissionId()
    {
        return permissionId_;
    }

    public IParameterContainer getParameters()
    {
        return parameters_;
    }

    /**
     * Merges a permission of the same name granted at the same level (for example by another group
     * of the user) into this one.
     */
    public abstract void merging(BasePermission mergedPermission);

    /**
     * Takes over the parameters this permission lacks from a permission of the same name granted at
     * a lower level; the parameters it has are kept.
     */
    public void supplement(BasePermission supplementingPermission)
    {
        // A permission of another name is ignored without notice.
        if (equalsByName(supplementingPermission))
        {
            parameters_.supplement(supplementingPermission.getParameters());
        }
    }

    public boolean equalsByName(BasePermission permission)
    {
        // Compares names only; class and parameters may differ.
        return permission != null && getName().equals(permission.getName());
    }

    /**
     * A permission implies a permission with the same id, of its own application or of any
     * application when it is granted for "*".
     */
    @Override
    public boolean implies(Permission permission)
    {
        if (!(permission instanceof BasePermission))
        {
            return false;
        }
        BasePermission other = (BasePermission) permission;
        // The wildcard counts only on the granted side: a permission asked for "*" is not implied
        // by a grant for one application. Parameters are not compared here; subclasses add their
        // own checks.
        return permissionId_.equals(other.permissionId_)
            && (ANY_APPLICATION.equals(appName_) || appName_.equals(other.appName_));
    }

    /**
     * A copy of this permission for another group; permissions whose parameters name groups
     * override it or use {@link #copyToGroup(String, String, Object)}.
     */
    public BasePermission copyToGroup(String fromGroupName, String toGroupName)
    {
        return (BasePermission) clone();
    }

    /**
     * A copy of this permission in which the group named in the given string parameter is renamed.
     */
    protected BasePermission copyToGroup(String fromGroupName, String toGroupName, Object parameterId)
    {
        // Only a String parameter is renamed; any other value is copied as it is.
        BasePermission result = (BasePermission) clone();
        Object value = result.parameters_.getParameterValue(parameterId);
        if (value instanceof String)
        {
            result.parameters_.setParameterValue(parameterId,
                SecurityUtilities.changeGroupName((String) value, fromGroupName, toGroupName));
        }
        return result;
    }

    /**
     * The text of a parameter value, through the converter registered for its class.
     */
    protected String paramValueToString(Object parameterId, Object value)
    {
        if (value == null)
        {
            // getActions then appends "null" for this parameter.
            return null;
        }
        ITypeConverter converter = ParameterTypeConverterRegistry.getInstance().getTypeConverterByClass(value.getClass());
        // Without a registered converter the value's toString is used.
        return converter != null ? converter.convertToString(value) : value.toString();
    }

    /**
     * The value of a parameter from its text, through the converter registered for the
     * parameter's class.
     */
    protected Object paramStringToValue(Object parameterId, String stringValue)
    {
        // The converter follows the parameter's declared class, not the text; without a class or
        // converter the text is kept as a String.
        Class parameterClass = parameters_.getParameterClass(parameterId);
        ITypeConverter converter = parameterClass != null
            ? ParameterTypeConverterRegistry.getInstance().getTypeConverterByClass(parameterClass) : null;
        return converter != null ? converter.convertFromString(stringValue) : stringValue;
    }

    /**
     * The parameters as "id=value" pairs separated by ";".
     */
    @Override
    public String getActions()
    {
        StringBuilder sb = new StringBuilder();
        // Pairs follow the container's order, for example "a=1;b=x".
        for (int i = 0; i < parameters_.getParameterCount(); i++)
        {
            Object id = parameters_.getParameterIdentifierAt(i);
            if (i > 0)
            {
                sb.append(';');
            }
            sb.append(id).append('=').append(paramValueToString(id, parameters_.getParameterValue(id)));
        }
        return sb.toString();
    }

    @Override
    public Object clone()
    {
        try
        {
            BasePermission result = (BasePermission) super.clone();
            // The copy gets the container's clone rather than sharing this container, since
            // copyToGroup and merging change parameters_.
            result.parameters_ = (IParameterContainer) parameters_.clone();
            return result;
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot happen: the class implements Cloneable.
            throw new InternalError(e.toString());
        }
    }

    /**
     * Orders by permission id, then by application name.
     */
    @Override
    public int compareTo(BasePermission other)
    {
        // Parameters and class are ignored, so compareTo returning 0 does not mean equals is true.
        int result = permissionId_.compareTo(other.permissionId_);
        return result != 0 ? result : appName_.compareTo(other.appName_);
    }

    /**
     * Equal permissions are of the same class and name and have equal parameters.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (obj == null || obj.getClass() != getClass())
        {
            return false;
        }
        BasePermission other = (BasePermission) obj;
        return getName().equals(other.getName()) && parameters_.equals(other.parameters_);
    }

    @Override
    public int hashCode()
    {
        // Name only; this stays consistent with equals, which also requires equal names.
        return getName().hashCode();
    }

    @Override
    public String toString()
    {
        return getClass().getName() + "[" + getName() + ": " + parameters_ + "]";
    }
}
