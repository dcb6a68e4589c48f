/*
 * Creates permission objects from a map of permission name to class name, reflectively calling
 * that class's (String, String, IParameterContainer) constructor. registerPermission and
 * unregisterPermission fill and empty the map. onMessage calls them for each name carried by a
 * permissions-data change event, and the constructor subscribes the factory to those events
 * through the security system. createPermission never returns null. The id "non_granted", an
 * unregistered name or any construction failure each give a NonGrantedPermission for the
 * application.
 */
package com.zalrizo.security.permissions;

import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.esevents.SecurityPermissionsDataIsChangedEvent;
import com.zalrizo.util.GlobalSystem;

import java.util.Collection;
import java.util.HashMap;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TopicSubscriber;

/**
 * Create all kinds of Permissions.
 *
 */
public class PermissionFactory implements IPermissionFactory, MessageListener 
{
    /**
     * Maps permission names, as built by BasePermission.buildPermissionName, to fully qualified
     * class names.
     */
    protected HashMap permissionsClassNames_;
    protected TopicSubscriber subscriber_;

    /**
     * Constructor.
     */
    public PermissionFactory()
    {
        permissionsClassNames_ = new HashMap();
        // initializeSubscriber is protected and called from here, so a subclass override changes
        // or suppresses the subscription.
        initializeSubscriber();
    }

    /**
     * Create permission instance with parameteres.
     * @param appName
     * @param id
     * @param parameters
     * @return Permission or NonGrantedPermission on error.
     */
    public BasePermission createPermission(String appName, String id, IParameterContainer parameters)
    {
        BasePermission res = null;
        // id must be non-null. The "non_granted" id skips the lookup entirely.
        if (!id.equals("non_granted")) {
            // The application-qualified name is tried first, then the name without application.
            // For example, if only the id-only name is registered, that default class is used for
            // every application.
            String clsName = (String)permissionsClassNames_.get(BasePermission.buildPermissionName(appName, id));
            if (clsName == null) {
                // Try to get class name without appName - for default permissions
                clsName = (String)permissionsClassNames_.get(BasePermission.buildPermissionName(id));
            }
            if (clsName != null) {
                try {
                    Class<?> cls = Class.forName(clsName);
                    Object[] args = {appName, id, parameters};
                    // The class needs a public constructor with exactly these three parameter
                    // types, because getConstructor finds only public ones.
                    res = (BasePermission)cls.getConstructor(new Class[] {String.class, String.class, IParameterContainer.class}).newInstance(args); 
                } catch(Exception e) {
                    // Any failure here is logged and leaves res null, which sends control to the
                    // fallback below. That covers an unknown class, a missing constructor, an
                    // exception from the constructor, and a class that is not a BasePermission.
                    GlobalSystem.getLogFacility().error().write(e);
                }
            }
            if (res == null) {
                GlobalSystem.getLogFacility().error().write(this, "PermissionFactory: can't create permission. " +
                            "appName=" + appName + ", id=" + id + ", className=" + clsName + ".");
                // The logged className is null when no name was registered.
                res = new NonGrantedPermission(appName);
            }
        } else {
            res = new NonGrantedPermission(appName);
        }
        return res;
    }

    /**
     * @param permissionName If no permission with this permissionName has been registered yet, register it.
     */
    public void registerPermission(String permissionName, String className)
    {
        // The first registration wins. Registering a new class under an existing name has no
        // effect until that name is unregistered.
        if (!isRegisteredPermission(permissionName))
            permissionsClassNames_.put(permissionName, className);
    }

    public boolean isRegisteredPermission(String permissionName)
    {
        if (permissionsClassNames_.containsKey(permissionName))
            return true;
        return false;
    }
    
    /**
     * @param permissionName If permission with this permissionName has been registered - unregister it.
     */
    public void unregisterPermission(String permissionName)
    {
        if (isRegisteredPermission(permissionName))
            permissionsClassNames_.remove(permissionName);
    }
    
    /**
     * The order follows HashMap iteration, not registration order.
     */
    public String[] getRegisteredPermissionNames() {
        Collection c = permissionsClassNames_.keySet();
        return (String[])c.toArray(new String[c.size()]);
    }
    
    /**
     * Gives null for a name that is not registered.
     */
    public String getRegisterPermissionClassName(String permissionName) {
        return (String)permissionsClassNames_.get(permissionName);
    }
    
    /**
     * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
     */
    public void onMessage(Message m)
    {       
        // Messages of any other type are ignored.
        if (m instanceof SecurityPermissionsDataIsChangedEvent) {
            SecurityPermissionsDataIsChangedEvent e = (SecurityPermissionsDataIsChangedEvent)m;
            String[] permissions = e.getPermissions();
            String[] permissionsClassNames = e.getClassNames();
            // For CREATE, class names are read at the same index as the names, so that array must
            // be at least as long. REMOVE reads names only, and other event types change nothing.
            if (permissions != null) {
                for (int i = 0; i < permissions.length; i++) {
                    if (e.getType() == SecurityPermissionsDataIsChangedEvent.CREATE) {
                        registerPermission(permissions[i], permissionsClassNames[i]);
                    } else if (e.getType() == SecurityPermissionsDataIsChangedEvent.REMOVE) {
                        unregisterPermission(permissions[i]);
                    }
                }
            }
        }
    }

    /**
     * Initialize subscriber for object changes.
     */
    protected void initializeSubscriber()
    {   
        SecuritySystem.getInstance().addSecurityListener(this);
    }
}
