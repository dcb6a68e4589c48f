/*
 * Reports that permission definitions were created, updated or removed. It carries a type code,
 * two arrays of permission names and class names, and the ticket of the issuing user. The
 * single-item constructor wraps its values in one-element arrays, and the two-argument constructor
 * leaves both arrays null. Serialization writes the type and then the two arrays.
 * getEventDescription produces text only for CREATE and REMOVE.
 */
package com.zalrizo.security.esevents;

import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SecurityPermissionsDataIsChangedEvent extends SecurityDataIsChangedEvent
{
    
    /**
     * UPDATE has no case in getEventDescription, so an update event describes itself as an empty
     * string.
     */
    public static final int UPDATE =1;
    
    public static final int CREATE=0;
    
    public static final int REMOVE=-1;
    
    public static final String CREATE_EVENT = "Created";
    
    public static final String REMOVE_EVENT = "Removed";
    
    private int type;
    
    /**
     * The single-item constructor places the permission and its class at index 0 of these two
     * arrays.
     */
    private String[] permissions;
    
    private String[] classNames;
    
 // User who issued the change
    UserTicket issuerUser_;
    /**
     * Default constructor for externalization  
     */
    public SecurityPermissionsDataIsChangedEvent(){}
    

    public SecurityPermissionsDataIsChangedEvent(UserTicket issuerUser,int type){
        this(issuerUser,type,(String[])null,(String[])null);
    }
    
    public SecurityPermissionsDataIsChangedEvent(UserTicket issuerUser,int type,String permission,String className){
        this(issuerUser,type,new String[]{permission},new String[]{className});
    }
    
    /**
     * Keeps the caller's arrays by reference, so later changes to them show up in the event.
     */
    public SecurityPermissionsDataIsChangedEvent(UserTicket issuerUser,int type,String[] permissions,String[] className){
        
        this.permissions = permissions;
        this.classNames=className;
        this.type=type;
        issuerUser_ =issuerUser;
   }
    
    
    
    public int getType(){return type;}
    
    public String[] getPermissions(){return permissions;}
    
    public String[] getClassNames(){return classNames;}

    /**
     * The issuer ticket is not serialized, so after readExternal issuerUser_ is null, and
     * getEventDescription then omits the user prefix for CREATE or REMOVE.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(type);
        UtilityFunctions.writeStringArray(out, permissions);
        UtilityFunctions.writeStringArray(out, classNames);
    }

    @Override
    public void readExternal(ObjectInput in, StringBuilder buf) throws IOException, ClassNotFoundException{
        // Fields are read in the same order writeExternal wrote them: type, permissions, then
        // classNames.
        type = in.readInt();
        permissions = UtilityFunctions.readStringArray(in, buf);
        classNames = UtilityFunctions.readStringArray(in, buf);
    }
    
    /**
     * Format [{user}@{host}] {event} permissions: [...],  classes: [...]
     */
    @Override
    public String getEventDescription(){
        
        StringBuilder buf = new StringBuilder();
        
        // With no default case, any other type leaves buf empty and the method returns "".
        switch(type) {
            case CREATE: buf.append(CREATE_EVENT);
                              break;
            case REMOVE: buf.append(REMOVE_EVENT);
                              break;    
        }
        
        if (buf.length() > 0) {
            if (issuerUser_ != null) {
                buf.insert(0,"] ");
                buf.insert(0,issuerUser_.getHostId());
                buf.insert(0,"@");
                buf.insert(0, issuerUser_.getUserId());
                buf.insert(0,"[");
            }
            
            // A null result from arrayToString prints as empty brackets. For example, alice@h1
            // creating p1 for class c1 gives "[alice@h1] Created permissions: [p1],  classes:
            // [c1]".
            buf.append(" permissions: [");
            String details = UtilityFunctions.arrayToString(permissions, ",");
            buf.append((details != null) ?  details : "");
            buf.append("]");
            
            buf.append(",  classes: [");
            details = UtilityFunctions.arrayToString(classNames, ",");
            buf.append((details != null) ?  details : "");
            buf.append("]");
        }
        return buf.toString();
    }


    
}
