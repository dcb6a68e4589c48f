/*
 * Filters security-change JMS messages so that subclasses hear only about changes that can affect
 * the current user's access to one named permission. The constructor subscribes the instance with
 * the security system. onMessage then sorts each event by kind and calls
 * onSecurityDataChange(Message) only when it matters, which by default goes on to the no-argument
 * hook. For user and group events, the user's group set is rebuilt on every event by walking
 * nested group membership through the admin assistant.
 */
package com.zalrizo.security.util;

import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.security.esevents.SecurityAllDataIsChangedEvent;
import com.zalrizo.security.esevents.SecurityDataIsChangedEvent;
import com.zalrizo.security.esevents.SecurityGroupDataIsChangedEvent;
import com.zalrizo.security.esevents.SecurityPermissionsDataIsChangedEvent;
import com.zalrizo.security.esevents.SecurityUserDataIsChangedEvent;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;

import java.util.HashSet;

import javax.jms.Message;
import javax.jms.MessageListener;

public abstract class AbstractSecurityDataListener implements MessageListener {
    String permissionName_;

    /**
     * Registration happens in the constructor, so each instance is subscribed as soon as it is
     * built, before any subclass constructor body runs.
     */
    public AbstractSecurityDataListener(String permissionName) {
        permissionName_ = permissionName;
        registerListener();
    }

    public String getPermissionName() {
        return permissionName_;
    }

    @Override
    public void onMessage(Message message) {
        if (message instanceof SecurityDataIsChangedEvent) {
            // Stays false for event kinds not matched below, so those events are ignored.
            boolean needToRefresh = false;

            if (message instanceof SecurityAllDataIsChangedEvent) {
                needToRefresh = true;
            } else if (message instanceof SecurityPermissionsDataIsChangedEvent) {
                SecurityPermissionsDataIsChangedEvent event = (SecurityPermissionsDataIsChangedEvent) message;
                String[] permissions = event.getPermissions();
                // A permissions event matters only if it lists this listener's permission under
                // one of the two names built in isPermissionGranted.
                needToRefresh = isPermissionGranted(permissions);
            } else if(message instanceof SecurityUserDataIsChangedEvent) {
                SecurityUserDataIsChangedEvent event = (SecurityUserDataIsChangedEvent)message;
                int type = event.getType();
                String name = event.getName();
                String userId = GlobalSystem.getUserTicket().getUserId();
                // Holds only group ids, including groups reached through nesting; the current
                // user's own id is matched separately through userId.
                String[] userAndGroups = getUserAndGroupIds();

                // Child add or remove on a group refreshes if any changed child group is in the
                // user's group set, or the user is among the changed users; for example, a user in
                // group A with event groups [A] gives intersects = true.
                if(message instanceof SecurityGroupDataIsChangedEvent
                        && (type == SecurityGroupDataIsChangedEvent.ADD_CHILDREN
                        || type == SecurityGroupDataIsChangedEvent.REMOVE_CHILDREN)) {
                    String[] groups1 = ((SecurityGroupDataIsChangedEvent) event).getGroups();
                    boolean intersects = groups1 != null && UtilityFunctions.findIntersectionOfArrays(groups1,
                            userAndGroups).length > 0;
                    String[] users1 = ((SecurityGroupDataIsChangedEvent) event).getUsers();
                    boolean contains = users1 != null && UtilityFunctions.indexOfInArray(userId, users1) != -1;

                    needToRefresh = intersects || contains;
                } else if((message instanceof SecurityGroupDataIsChangedEvent
                        && UtilityFunctions.indexOfInArray(name, userAndGroups) != -1)
                        || userId.equals(name)) {
                    // These types replace or remove the whole entry, so a refresh happens without
                    // checking which permissions are involved.
                    if(type == SecurityUserDataIsChangedEvent.CREATE
                            || type == SecurityUserDataIsChangedEvent.REMOVE
                            || type == SecurityUserDataIsChangedEvent.FULL_UPDATE
                            || type == SecurityUserDataIsChangedEvent.SET_PERMISSIONS) {
                        needToRefresh = true;
                    } else if (type == SecurityUserDataIsChangedEvent.ADD_PERMISSIONS
                            || type == SecurityUserDataIsChangedEvent.REMOVE_PERMISSIONS) {
                        // Incremental permission edits refresh only when one of the edited
                        // permissions is this listener's; any other type leaves needToRefresh
                        // false.
                        needToRefresh = isPermissionGranted(event.getPermissions());
                    }
                }
            }


            if (needToRefresh) {
                onSecurityDataChange(message);
            }
        }
    }

    /**
     * Subclasses that need the event itself override this; overriding it without calling super
     * skips the no-argument hook.
     */
    protected void onSecurityDataChange(Message message) {
        onSecurityDataChange();
    }
    
    /**
     * Hook for subclasses; called by default from onSecurityDataChange(Message message).
     */
    protected void onSecurityDataChange() {
        
    }

    private void registerListener() {
        SecuritySystem.getInstance().addSecurityListener(this);
    }

    /**
     * Returns the transitive set of groups of the current user; the HashSet removes duplicates
     * when groups share parents. A lookup failure is logged, and whatever was collected so far is
     * returned.
     */
    private static String[] getUserAndGroupIds() {
        HashSet<String> collector = new HashSet<String>();

        UserTicket userTicket = GlobalSystem.getUserTicket();
        String userId = userTicket.getUserId();
        try {
            String[] groupsOfUser = SecuritySystem.getInstance().getAdminAssistant().getGroupsOfUser(userTicket, userId);
            for(int i = 0; groupsOfUser != null && i < groupsOfUser.length; i++) {
                collectGroups(groupsOfUser[i], collector);
            }
        } catch (SecurityAssistantException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }

        return collector.toArray(new String[collector.size()]);
    }

    private static void collectGroups(String groupId, HashSet<String> collector) {
        // A null group id is skipped. Group ids are added before recursing, and an id already in
        // the set is not expanded again, so a cycle in group nesting ends.
        if(groupId != null && collector.add(groupId)) {
            try {
                String[] groupsOfGroup = SecuritySystem.getInstance().getAdminAssistant().getGroupsOfGroup(GlobalSystem.getUserTicket(), groupId);
                for(int i = 0; groupsOfGroup != null && i < groupsOfGroup.length; i++) {
                    collectGroups(groupsOfGroup[i], collector);
                }
            } catch (SecurityAssistantException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
    }

    /**
     * Null or empty arrays give false. Otherwise the permission counts if it appears under its
     * plain built name or under the name built with the current process type.
     */
    private boolean isPermissionGranted(String[] permissions) {
        boolean grant = false;
        if (permissions != null && permissions.length > 0) {

            grant = UtilityFunctions.indexOfInArray(BasePermission.buildPermissionName(permissionName_), permissions) != -1;

            if (!grant) {
                grant = UtilityFunctions.indexOfInArray(BasePermission.buildPermissionName(GlobalSystem.getProcessType(), permissionName_), permissions) != -1;
            }
        }
        return grant;
    }
}
