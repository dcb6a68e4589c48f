/*
 * Describes a change to a security group and extends the user change event with child-membership
 * operations and their member lists. The users and groups arrays are serialized after the
 * superclass data and read back in the same order. To build a description, the event asks the
 * SecuritySystem admin assistant for the group's current permissions and properties and compares
 * them with the event's values. getEventDescription then joins the type phrase, the issuer, the
 * group name and those differences into one readable line.
 */
package com.zalrizo.security.esevents;

import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SecurityGroupDataIsChangedEvent extends SecurityUserDataIsChangedEvent
{
    /**
     * Child-operation type codes share the type field with inherited codes such as CREATE and
     * UPDATE_PROPERTIES, so all of them must differ or the switch in getEventDescription will not
     * compile.
     */
    public static final int ADD_CHILDREN =7;
    public static final int REMOVE_CHILDREN =8;
    public static final int REMOVE_ALL_CHILDREN =9;
    
    /**
     * Phrases that open the description for the child operations; the quoted group name is
     * appended after them.
     */
    public static final String ADD_CHILDREN_EVENT ="Children have been added to"; 
    public static final String REMOVE_CHILDREN_EVENT ="Children have been removed from"; 
    public static final String REMOVE_ALL_CHILDREN_EVENT ="All children have been removed from";
    
    /**
     * Child users and groups named by an add or remove-children event. Only the five-argument
     * constructor and readExternal set them, so other events keep null.
     */
    private String[] users;
    private String[] groups;

    /**
     * Default constructor for externalization  
     */
    public SecurityGroupDataIsChangedEvent(){};

    public SecurityGroupDataIsChangedEvent(UserTicket issuerUser, String groupName, int type) {
        super(issuerUser, groupName, type);
    }
    
    public SecurityGroupDataIsChangedEvent(String groupName, int type, String[] newPropertyValues) {
        super(groupName, type, newPropertyValues);
    }

    public SecurityGroupDataIsChangedEvent(UserTicket issuerUser, String groupName, int type, BasePermission[] permissions) {
        super(issuerUser, groupName, type, permissions);
    }

    public SecurityGroupDataIsChangedEvent(UserTicket issuerUser, String groupName, int type, String[] users, String[] groups) {
        super(issuerUser, groupName, type);
        this.users = users;
        this.groups= groups;
    }

    public SecurityGroupDataIsChangedEvent(UserTicket issuerUser, String name, int type, Configurator props) {
    	super(issuerUser, name, type, props);
    }

	public String[] getUsers() {
		return users;
	}

	public String[] getGroups() {
		return groups;
	}
	
	/**
	 * Both arrays are written after the superclass fields, and readExternal must read them back in
	 * exactly this order.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
	    super.writeExternal(out);
        UtilityFunctions.writeStringArray(out, users);
	    UtilityFunctions.writeStringArray(out, groups);
	}

    @Override
    public void readExternal(ObjectInput in, StringBuilder buf) throws IOException, ClassNotFoundException {
        super.readExternal(in, buf);
        users  = UtilityFunctions.readStringArray(in, buf);
        groups = UtilityFunctions.readStringArray(in, buf);
    }

	/**
	 * Uses the issuer ticket to fetch the group's permissions. An assistant error is logged, and
	 * it and a null result both give an empty array, so callers never receive null.
	 */
	@Override
	protected BasePermission[] getCurrentPermissions() {
	    BasePermission[] actualPermissions = null;
	    try {
            actualPermissions = SecuritySystem.getInstance().getAdminAssistant().getGroupPermissions(getIssuerUser(), getName());
        }
        catch (SecurityAssistantException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        
        if (actualPermissions == null) {
            actualPermissions = new BasePermission[0];
        }
        return actualPermissions;
	}

    @Override
    protected Configurator getCurrentProperties() {
        // Unlike getCurrentPermissions, this returns null when the lookup fails or yields nothing.
        Configurator properties = null;
        try {
            properties = SecuritySystem.getInstance().getAdminAssistant().getGroupProperties(getIssuerUser(), getName());
        }
        catch (SecurityAssistantException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        return properties;
    }
    
    /**
     * Starts from the superclass's change text, then appends the managedBy change and the
     * membership differences between the current and requested properties.
     */
    @Override
    protected String getPropertiesChanges(Configurator changingProperties) {
        StringBuilder buf = new StringBuilder();
        
        buf.append(super.getPropertiesChanges(changingProperties));

        Configurator actualProperties = getCurrentProperties();
        // If the current properties cannot be read, only the superclass text is returned.
        if (actualProperties != null) {
            //Check managedBy
            buf.append(this.getPropertyChanges(changingProperties, actualProperties, "managedBy", "managed by", buf.length() > 0));
            
            // A missing "users" or "groups" property becomes an empty array, so the comparisons
            // below never see null.
            String[] actualUsers  = actualProperties  .getPropertyArrayValue("users", EmptyArrays.STRING_ARRAY);
            String[] updatedUsers = changingProperties.getPropertyArrayValue("users", EmptyArrays.STRING_ARRAY);
            String[] actualGroups = actualProperties  .getPropertyArrayValue("groups", EmptyArrays.STRING_ARRAY);
            String[] updatedGroups= changingProperties.getPropertyArrayValue("groups", EmptyArrays.STRING_ARRAY);
            
            // The argument order sets the direction of each difference; the removed-member lists
            // below call the helper with the arguments swapped.
            String[] addedUsers = UtilityFunctions.excludeFromArray(actualUsers, updatedUsers);
            String[] addedGroups= UtilityFunctions.excludeFromArray(actualGroups, updatedGroups);
            
            // A ", " separator is added only when earlier text exists. For example, two added
            // users a and b with no groups give "added members: 'a','b' users".
            if ((addedUsers.length + addedGroups.length) > 0) {
                buf.append((buf.length() > 0) ? ", " : "");
                buf.append("added members: '");
                if (addedUsers.length > 0) {
                    buf.append(UtilityFunctions.arrayToString(addedUsers,"','"));
                    buf.append("' user");
                    buf.append((addedUsers.length > 1) ? "s" : "");
                }
                if (addedGroups.length > 0) {
                    // When users were already listed, the groups follow after ", '"; otherwise the
                    // opening quote from "added members: '" is used.
                    buf.append((addedUsers.length > 0) ? ", '" : "");
                    buf.append(UtilityFunctions.arrayToString(addedGroups,"','"));
                    buf.append("\' group");
                    buf.append((addedGroups.length > 1) ? "s" : "");
                }
            }
           
            String[] deletedUsers = UtilityFunctions.excludeFromArray(updatedUsers,actualUsers);
            String[] deletedGroups= UtilityFunctions.excludeFromArray(updatedGroups,actualGroups);
            
            if ((deletedUsers.length + deletedGroups.length) > 0) {
                buf.append((buf.length() > 0) ? ", '" : "");
                buf.append("removed members: '");
                if (deletedUsers.length > 0) {
                    buf.append(UtilityFunctions.arrayToString(deletedUsers,"','"));
                    buf.append("' user");
                    buf.append((deletedUsers.length > 1) ? "s" : "");
                }
                if (deletedGroups.length > 0) {
                    buf.append((deletedUsers.length > 0) ? ", '" : "");
                    buf.append(UtilityFunctions.arrayToString(deletedGroups,"','"));
                    buf.append("\' group");
                    buf.append((deletedGroups.length > 1) ? "s" : "");
                }
            }
        }
        return buf.toString();
    }

	/**
	 * Picks a phrase by type. The update and permission cases add one only when their change text
	 * is not empty, so an update that changes nothing, or an unknown type, yields an empty string.
	 */
	@Override
	public String getEventDescription() {
        StringBuilder buf = new StringBuilder();
        String propsChangeDescription = "";
        String permsChangeDescription = "";
        boolean description4ChildrentNeeded = false;
        
        BasePermission[] permissions = this.getPermissionValues();
		switch(this.getType()) {
		case CREATE: buf.append("Created");
		                  break;
		case REMOVE: buf.append("Removed");
                          break;
		// The property comparison calls the admin assistant through getCurrentProperties, so
		// building a description can query the security system.
		case UPDATE_PROPERTIES: if (this.getProperties() != null) {
                                        propsChangeDescription = this.getPropertiesChanges(getProperties());
                                        if (propsChangeDescription.length() > 0) {
		                                    buf.append("Properties have been updated for");
                                        }
                                     }
         	                         break;
		// SET_PERMISSIONS passes the event's permissions to getPermissionsChanges, while ADD and
		// REMOVE use getPermissionsDescription.
		case SET_PERMISSIONS: if ((permissions != null) && (permissions.length > 0)) {
                                          permsChangeDescription =  this.getPermissionsChanges(permissions);
                                          if (permsChangeDescription.length() > 0) {
	                                          buf.append("Permissions have been changed for");
                                          }
                                      }
                                      break;		
		case ADD_PERMISSIONS: if ((permissions != null) && (permissions.length > 0)) {
		                               permsChangeDescription =  this.getPermissionsDescription(permissions);
		                               if (permsChangeDescription.length() > 0) {
        		                           buf.append("Permissions have been added for");
		                               }         
                                   }
                                   break;        
		case REMOVE_PERMISSIONS: if ((permissions != null) && (permissions.length > 0)) {
	                                      permsChangeDescription =  this.getPermissionsDescription(permissions);
	                                      if (permsChangeDescription.length() > 0) {
        		                              buf.append("Permissions have been removed for");
	                                      }	 
		                              }
 	                                  break;		
		// Child operations always produce a phrase and set the flag, so the member lists are
		// appended below.
		case ADD_CHILDREN: buf.append(ADD_CHILDREN_EVENT);
                           description4ChildrentNeeded = true;
                           break;
		case REMOVE_CHILDREN: buf.append(REMOVE_CHILDREN_EVENT);
                           description4ChildrentNeeded = true;
                           break;
		case REMOVE_ALL_CHILDREN: buf.append(REMOVE_ALL_CHILDREN_EVENT);
                           description4ChildrentNeeded = true;
                           break;
		default: break;  
		}
		
		// The prefix is built by inserting at index 0 in reverse, so it reads "[user@host] ". It is
		// left out without an issuer ticket, which the no-arg constructor leaves unset.
		if (buf.length() > 0) {
		    if (getIssuerUser() != null) {
		        buf.insert(0,"] ");
		        buf.insert(0,getIssuerUser().getHostId());
		        buf.insert(0,"@");
		        buf.insert(0,getIssuerUser().getUserId());
		        buf.insert(0,"[");
		    }
		    // For example, issuer alice on host h1 creating group g gives "[alice@h1] Created 'g'
		    // group".
		    buf.append(" '");
		    buf.append(this.getName());
		    buf.append("\' group");
		    if (propsChangeDescription.length() > 0) {
		        buf.append(": [");
		        buf.append(propsChangeDescription);
                buf.append("]");
		    }
		    if (permsChangeDescription.length() > 0) {
		        buf.append(", permissions:\n");
                buf.append(permsChangeDescription);
            }
		    // The ": " appears only if at least one list is not empty, and each list starts with
		    // its own space. Users u1 and u2 with no groups give ":  users: [u1,u2]".
		    if (description4ChildrentNeeded) {
		        if (((users  != null) && (users.length > 0)) ||
		            ((groups != null) && (groups.length > 0))) {
		            buf.append(": ");
		        }
		        if ((users  != null) && (users.length > 0)) {
		            buf.append(" users: [");
		            String details = UtilityFunctions.arrayToString(users, ",");
		            buf.append((details != null) ?  details : "");
	                buf.append("]");
	            }
		        if ((groups  != null) && (groups.length > 0)) {
		            buf.append(" groups: [");
	                String details = UtilityFunctions.arrayToString(groups, ",");
	                buf.append((details != null) ?  details : "");
		            buf.append("]");
		        }
		    }
		}
		// The result is empty when no phrase was chosen, so none of the details are added.
		return buf.toString();
	}
    
    
}
