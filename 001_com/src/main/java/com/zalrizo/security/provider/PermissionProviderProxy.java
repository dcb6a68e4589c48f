/*
 * Wraps another permission provider with a per-user cache and empties that cache when security
 * change events arrive. A lookup checks the cache first, keyed by user id and then by the
 * requested permission string. On a miss it asks the delegate and stores any non-null result.
 * Constructing the proxy registers it as a security listener, so onMessage can drop the whole
 * cache or single entries when users, groups or permissions change. All cache access goes through
 * synchronized methods that share the object's lock.
 */
package com.zalrizo.security.provider;

import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.esevents.SecurityAllDataIsChangedEvent;
import com.zalrizo.security.esevents.SecurityGroupDataIsChangedEvent;
import com.zalrizo.security.esevents.SecurityGroupsDataIsChangedEvent;
import com.zalrizo.security.esevents.SecurityPermissionsDataIsChangedEvent;
import com.zalrizo.security.esevents.SecurityUserDataIsChangedEvent;
import com.zalrizo.security.esevents.SecurityUsersDataIsChangedEvent;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.util.UserTicket;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Message;
import javax.jms.MessageListener;

public class PermissionProviderProxy implements IPermissionProvider, MessageListener {
    private IPermissionProvider delegateProvider;
    /**
     * The outer key is the user key and the inner key is the permission string as passed by the
     * caller. Inner maps are always HashMap, which the cast in refreshCache relies on.
     */
    private Map<String, Map<String , BasePermission>> permissionCache = new HashMap();
    private boolean cacheable = false;

   	public PermissionProviderProxy(IPermissionProvider permissionProvider) {
	    delegateProvider = permissionProvider;
            this.registerSubscriber();
            // Caching is on for every newly built proxy; setCacheable can turn it off later.
            this.cacheable = true;                   
    }

    public void setCacheable(boolean cacheable)
    {
      // When false, reads always miss and writes are skipped, but entries already stored stay
      // until the cache is cleared.
      this.cacheable = cacheable;
    }

    /* (non-Javadoc)
     * @see com.zalrizo.security.provider.IPermissionProvider#getPermission(com.zalrizo.util.UserTicket, java.lang.String)
     */
    public BasePermission getPermission(UserTicket user, String permission) {
        // check cached
        String userId = user.getUserId();
        BasePermission basePermission = getPermissionFromCache(userId, permission);
        if ( basePermission == null ) {
            // The cache check and the store are separate locked calls, so two threads missing on
            // the same key may both call the delegate, and the later store replaces the earlier
            // one. Any non-null result is cached, whether granted or not.
            basePermission = delegateProvider.getPermission(user, permission);
            // update cache
            if ( basePermission != null )
                putPermissionInCache(userId, permission, basePermission);
        }
        return basePermission;
    }

    protected synchronized void putPermissionInCache(String userId, String permission, BasePermission basePermission) {
        if(this.cacheable)
        {
          Map<String , BasePermission> userPermissionCache =
                  permissionCache.get(userId);
          if ( userPermissionCache == null ) {
              // An inner map is created lazily when the first permission is stored for a user.
              userPermissionCache = new HashMap();
              permissionCache.put(userId, userPermissionCache);
          }
          userPermissionCache.put(permission, basePermission);
        }
    }

    protected synchronized BasePermission getPermissionFromCache(String userId, String permission) {
        BasePermission permissionRec = null;
        if(this.cacheable)
        {
          Map<String , BasePermission> userPermissionCache =
                  permissionCache.get(userId);
          if ( userPermissionCache != null )
              permissionRec = userPermissionCache.get(permission);
        }
        return permissionRec;
    }

    protected synchronized void clearCache() {
        permissionCache.clear();
    }

    protected synchronized void refreshCache(String userName,String[] permissions)
    {
        // Does nothing when no entries are cached under that name; other users and other
        // permissions keep their entries.
        HashMap userPermissionCache = (HashMap) permissionCache.get(userName);
        if(userPermissionCache != null)
        {
          for (String permission: permissions) {
            userPermissionCache.remove(permission);
          }
        }
    }

    /* (non-Javadoc)
     * @see com.zalrizo.security.provider.IPermissionProvider#uninitialize()
     */
    public void uninitialize() {
        // Only empties the cache; it does not itself undo the listener registration made in the
        // constructor.
        clearCache();
    }

    protected void registerSubscriber()
    {
       SecuritySystem securitySystem = SecuritySystem.getInstance();
       securitySystem.addSecurityListener(this);
    }

    public void onMessage(Message message) {
        // A group change can affect every member, so these group event types clear the whole
        // cache; other group event types are ignored.
        if(message instanceof SecurityGroupDataIsChangedEvent)
        {
          switch (((SecurityGroupDataIsChangedEvent)message).getType())
          {
            case SecurityGroupDataIsChangedEvent.REMOVE:
            case SecurityGroupDataIsChangedEvent.FULL_UPDATE:
            case SecurityGroupDataIsChangedEvent.SET_PERMISSIONS:
            case SecurityGroupDataIsChangedEvent.ADD_CHILDREN:
            case SecurityGroupDataIsChangedEvent.REMOVE_CHILDREN:
            case SecurityGroupDataIsChangedEvent.REMOVE_ALL_CHILDREN:
            {
              this.clearCache();
              break;
            }
            default:
              break;
          }
        } else
        if(message instanceof SecurityUserDataIsChangedEvent)
        {
          SecurityUserDataIsChangedEvent event = ((SecurityUserDataIsChangedEvent) message);          
          switch (event.getType())
          {
            // These user changes clear the whole cache, not only this user's entries.
            case SecurityUserDataIsChangedEvent.REMOVE:
            case SecurityUserDataIsChangedEvent.CREATE:
            case SecurityUserDataIsChangedEvent.FULL_UPDATE:
            case SecurityUserDataIsChangedEvent.SET_PERMISSIONS:
            {
              this.clearCache();
              break;
            }
            case SecurityUserDataIsChangedEvent.REMOVE_PERMISSIONS:
            {
                // only the listed permissions of this user are dropped from the cache
                this.refreshCache(event.getName(),event.getPermissions());
                break;
            }
            default:
              break;
          }
        } else
        if(message instanceof SecurityPermissionsDataIsChangedEvent)
        {
          switch (((SecurityPermissionsDataIsChangedEvent)message).getType())
          {
            // A removed or updated permission definition may be cached for any user, so all
            // entries are cleared.
            case SecurityPermissionsDataIsChangedEvent.REMOVE:
            case SecurityPermissionsDataIsChangedEvent.UPDATE:
            {
                this.clearCache();
                break;
            }
            default:
              break;
          }
        } else
        if(message instanceof SecurityAllDataIsChangedEvent ||
           message instanceof SecurityUsersDataIsChangedEvent ||
           message instanceof SecurityGroupsDataIsChangedEvent)
        {
          // Bulk change events for all data, all users or all groups clear the whole cache;
          // messages of any other class are ignored.
          this.clearCache();
        }
    }

}
