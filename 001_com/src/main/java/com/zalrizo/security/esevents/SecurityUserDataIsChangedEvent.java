/*
 * Describes a change to one user's security data and turns it into a readable audit line. A
 * constructor records the kind of change and the user name. Depending on the variant, it also
 * records an issuer ticket, permission names, permission objects or new properties.
 * getEventDescription switches on the kind. For property and permission changes, it fetches the
 * user's stored properties or permissions through the security system's admin assistant and
 * compares them with the event's values using the protected helpers. Only the kind, the name and
 * the permission names are externalized, so an event read back can describe only creation and
 * removal.
 */
package com.zalrizo.security.esevents;

import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.IParameterContainer;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SecurityUserDataIsChangedEvent extends SecurityDataIsChangedEvent {

  
  /**
   * Kind codes kept in type. FULL_UPDATE has no branch in getEventDescription, so events of that
   * kind, like any unknown code, describe as an empty string.
   */
  public static final int CREATE             = 1;
  public static final int FULL_UPDATE        = 2;
  public static final int UPDATE_PROPERTIES  = 3;
  public static final int SET_PERMISSIONS    = 4;
  public static final int ADD_PERMISSIONS    = 5;
  public static final int REMOVE_PERMISSIONS = 6;
  public static final int REMOVE             = -1;
  
  /**
   * Phrases that open the description; the user name goes after them, as in "Removed 'bob' user".
   */
  public static final String CREATE_EVENT             = "Created";
  public static final String UPDATE_PROPERTIES_EVENT  = "Properties have been updated for";
  public static final String SET_PERMISSIONS_EVENT    = "Permissions have been changed for";
  public static final String ADD_PERMISSIONS_EVENT    = "Permissions have been added for";
  public static final String REMOVE_PERMISSIONS_EVENT = "Permissions have been removed for";
  public static final String REMOVE_EVENT             = "Removed";
  
  
  private int type;
  private String name;
  /**
   * Permission names, set only by the String[] constructor; this is the only array that
   * writeExternal and readExternal carry.
   */
  private String[] permissions;
  /**
   * Permission objects that the permission descriptions are built from; not externalized.
   */
  private BasePermission[] permissionValues;
  /**
   * Used both for the "[userId@hostId] " prefix and as the ticket passed to the admin assistant
   * lookups; null when built by the String[] constructor.
   */
  private UserTicket issuerUser;
  /**
   * New property values for UPDATE_PROPERTIES, compared against the stored ones.
   */
  private Configurator properties;
  
  
  /**
   * Leaves every field at its default until readExternal fills type, name and permissions.
   */
  public SecurityUserDataIsChangedEvent() {
  }
  
  public SecurityUserDataIsChangedEvent(UserTicket issuerUser, String userName, int type) {
    super();
    this.type = type;
    this.name = userName;
    this.issuerUser = issuerUser;
  }


  /**
   * Chains with a null issuer, so descriptions from this event carry no bracketed prefix and
   * lookups run with a null ticket.
   */
  public SecurityUserDataIsChangedEvent(String userName, int type, String[] permissions) {
    this(null, userName, type);
    this.permissions = permissions;
  }
  
  public SecurityUserDataIsChangedEvent(UserTicket issuerUser, String userName, int type, BasePermission[] permissionValues) {
    this(issuerUser, userName, type);
    this.permissionValues = permissionValues;
  }
  
  public SecurityUserDataIsChangedEvent(UserTicket issuerUser, String userName, int type, Configurator userProperties) {
    this(issuerUser, userName, type);
    this.properties = userProperties;
  }

  
  public int getType() {
    return this.type;
  }

  public String getName() {
    return this.name;
  }
  
  public BasePermission[] getPermissionValues() {
    return this.permissionValues;
  }

  public String[] getPermissions() {
    return this.permissions;
  }


  public UserTicket getIssuerUser() {
    return issuerUser;
  }
  
  public Configurator getProperties() {
    return this.properties;
  }


  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // Only type, name and permissions are written; the issuer, permission objects and properties
    // are dropped. After a round trip, getEventDescription therefore returns text only for CREATE
    // and REMOVE, and without the issuer prefix.
    out.writeInt(this.type);
    UtilityFunctions.writeString(out, this.name);
    UtilityFunctions.writeStringArray(out, this.permissions);
  }


  /**
   * Reads the fields in the order writeExternal wrote them. sb is handed on to the string
   * readers.
   */
  @Override
  public void readExternal(ObjectInput in, StringBuilder sb)
      throws IOException, ClassNotFoundException {
    this.type = in.readInt();
    this.name = UtilityFunctions.readString(in, sb);
    this.permissions = UtilityFunctions.readStringArray(in, sb);
  }

  
  /**
   * Asks the admin assistant for the user's stored permissions as seen by the issuer. A failed
   * lookup is logged and, like a null result, becomes an empty array, so callers can loop without
   * null checks.
   */
  protected BasePermission[] getCurrentPermissions() {
    BasePermission[] result = null;
    try {
      result = SecuritySystem.getInstance().getAdminAssistant().getUserPermissions(this.issuerUser, this.name);
    } catch(SecurityAssistantException e) {
      GlobalSystem.getLogFacility().error().write(e);
    }
    
    if(result == null) {
      result = new BasePermission[0];
    }
    
    return result;
  }
  
  /**
   * Same lookup for the stored properties, but a failure returns null, which getPropertiesChanges
   * treats as no changes.
   */
  protected Configurator getCurrentProperties() {
    Configurator result = null;
    try {
      result = SecuritySystem.getInstance().getAdminAssistant().getUserProperties(this.issuerUser, this.name);
    } catch (SecurityAssistantException e) {
      GlobalSystem.getLogFacility().error().write(e);
    }
    
    return result;
  }
  
  /**
   * Returns one clause when the key's value differs between the two configurators, a missing key
   * counting as the empty string. The "from" value comes from current and the "to" value from
   * changed, and an empty value is shown as the word empty. With continuing true the clause starts
   * with ", ". Example: current fullName Ann and changed without it gives "full name was changed
   * from 'Ann' to empty".
   */
  protected String getPropertyChanges(Configurator current, Configurator changed, String propertyKey, String propertyDescription, boolean continuing) {
    StringBuilder result = new StringBuilder();
    if(!changed.getPropertyStringValue(propertyKey, "").equals(current.getPropertyStringValue(propertyKey, ""))) {
      // prop value was changed
      result.append(continuing ? ", " : "");
      result.append(propertyDescription);
      result.append(" was changed from ");
      String propValue = current.getPropertyStringValue(propertyKey, "");
      result.append(propValue.length() > 0 ? ("\'" + propValue + "\'") : ("empty"));
      result.append(" to ");
      propValue = changed.getPropertyStringValue(propertyKey, "");
      result.append(propValue.length() > 0 ? ("\'" + propValue + "\'") : ("empty"));
    }
    return result.toString();
  }
  
  protected String getPropertiesChanges(Configurator properties) {
    StringBuilder result = new StringBuilder();
    Configurator oldProperties = getCurrentProperties();
    if(oldProperties != null) {
      // The password only gets a fixed note; its values never appear in the text.
      if(!oldProperties.getPropertyStringValue("password", "").equals(properties.getPropertyStringValue("password", ""))) {
        result.append("password was changed");
      }
      // Each call is told whether text already exists, so clauses are comma-separated; keys not
      // listed here are never compared.
      result.append(this.getPropertyChanges(properties, oldProperties, "fullName",    "full name",    result.length() > 0));
      result.append(this.getPropertyChanges(properties, oldProperties, "initials",    "initials",     result.length() > 0));
      result.append(this.getPropertyChanges(properties, oldProperties, "description", "description",  result.length() > 0));
      result.append(this.getPropertyChanges(properties, oldProperties, "company",     "company name", result.length() > 0));
      result.append(this.getPropertyChanges(properties, oldProperties, "contact",     "contact",      result.length() > 0));
      result.append(this.getPropertyChanges(properties, oldProperties, "telephone",   "telephone",    result.length() > 0));
    }
    return result.toString();
  }

  /**
   * Finds the stored permission whose "app.id" name matches and renders its parameters, e.g.
   * "app.read : [scope=all, level=2]", or "app.read : [no parameters]" when it has no container.
   * Returns empty when the user holds no such permission.
   */
  protected String getPermissionParameters(String appPermissionName) {
    StringBuilder result = new StringBuilder();
    
    BasePermission matchedPermission = null;
    // Stored permissions are fetched anew on every call, so describing many permissions repeats
    // the lookup once per permission.
    BasePermission[] oldPermissions = this.getCurrentPermissions();
    for(int i = 0; i < oldPermissions.length; i++) {
      if(appPermissionName.equals(oldPermissions[i].getAppName() + "." + oldPermissions[i].getPermissionId())) {
        matchedPermission = oldPermissions[i];
        break;
      }
    }
    
    if(matchedPermission != null) {
      result.append(appPermissionName);
      result.append(" : [");
      IParameterContainer container = matchedPermission.getParameters();
      if(container != null) {
        Object parameterName;
        Object parameterValue;
        for(int k = 0; k < container.getParameterCount(); k++) {
          parameterName = container.getParameterIdentifierAt(k);
          parameterValue = container.getParameterValue(parameterName);
          
          if(k > 0) {
            result.append(", ");
          }
          
          result.append(String.valueOf(parameterName));
          result.append("=");
          result.append(String.valueOf(parameterValue));
        }
      }
      else {
        result.append("no parameters");
      }
      result.append("]");
    }
    
    return result.toString();
  }
  
  /**
   * Compares parameters by the string form of their identifiers and values. It lists, separated by
   * "; ", those whose values differ, those only in current and those only in changed. Example:
   * current {a=1, b=2} and changed {a=3, c=4} give "'a' was '1', now '3'; 'b' was '2', now empty;
   * 'c' was empty, now '4'". If either container is null, the result is empty.
   */
  protected String getPermissionParametersChanges(IParameterContainer current, IParameterContainer changed) {
    StringBuilder result = new StringBuilder();
    if((changed != null) && (current != null)) {
      Object parameterName;
      Object parameterValue;
      boolean found;
      for(int i = 0; i < current.getParameterCount(); i++) {
        found = false;
        parameterName = current.getParameterIdentifierAt(i);
        parameterValue = current.getParameterValue(parameterName);
        
        for(int j = 0; j < changed.getParameterCount(); j++) {
          if(String.valueOf(parameterName).equals(String.valueOf(changed.getParameterIdentifierAt(j)))) {
            found = true;
            
            // Takes the identifier object from changed so the value lookup uses that container's
            // own key.
            parameterName = changed.getParameterIdentifierAt(j);
            if(!String.valueOf(parameterValue).equals(String.valueOf(changed.getParameterValue(parameterName)))) {
              if(result.length() > 0) {
                result.append("; ");
              }
              
              result.append("'");
              result.append(String.valueOf(parameterName));
              result.append("'");
              result.append(" was '");
              result.append(String.valueOf(parameterValue));
              result.append("', now '");
              result.append(String.valueOf(changed.getParameterValue(parameterName)));
              result.append("'");
            }
            break;
          }
        }
        
        if(!found) {
          // parameter was removed
          if(result.length() > 0) {
            result.append("; ");
          }
          result.append("'");
          result.append(String.valueOf(parameterName));
          result.append("'");
          result.append(" was '");
          result.append(String.valueOf(parameterValue));
          result.append("', now empty");
        }
      }
      
      // search for new parameters
      for(int i = 0; i < changed.getParameterCount(); i++) {
        found = false;
        parameterName = changed.getParameterIdentifierAt(i);
        parameterValue = changed.getParameterValue(parameterName);
        
        for(int j = 0; j < current.getParameterCount(); j++) {
          if(String.valueOf(parameterName).equals(String.valueOf(current.getParameterIdentifierAt(j)))) {
            found = true;
            break;
          }
        }
        
        if(!found) {
          // new parameter
          if(result.length() > 0) {
            result.append("; ");
          }
          result.append("'");
          result.append(String.valueOf(parameterName));
          result.append("'");
          result.append(" was empty, now '");
          result.append(String.valueOf(parameterValue));
          result.append("'");
        }
      }
    }
    return result.toString();
  }
  
  /**
   * Looks up the stored permission with the same "app.id" name and wraps any parameter differences
   * as "app.id : [...]". An unmatched permission, or one with no differences, yields empty.
   */
  protected String getPermissionChanges(BasePermission changedPermission) {
    StringBuilder result = new StringBuilder();
    
    String permName = changedPermission.getAppName() + "." + changedPermission.getPermissionId();
    BasePermission[] oldPermissions = this.getCurrentPermissions();
    for(int j = 0; j < oldPermissions.length; j++) {
      if(permName.equals(oldPermissions[j].getAppName() + "." + oldPermissions[j].getPermissionId())) {
        String changes = getPermissionParametersChanges(changedPermission.getParameters(), oldPermissions[j].getParameters());
        if(changes.length() > 0) {
          result.append(permName);
          result.append(" : [");
          result.append(changes);
          result.append("]");
        }
        break;
      }
    }
    
    return result.toString();
  }
  
  /**
   * Joins getPermissionParameters for each permission with ",\n" and always adds a final newline,
   * so for a non-empty array the result is never empty, even when no stored permission matches.
   */
  protected String getPermissionsDescription(BasePermission[] permissions) {
    StringBuilder result = new StringBuilder();
    String permName;
    for(int i = 0; i < permissions.length; i++) {
      permName = permissions[i].getAppName() + "." + permissions[i].getPermissionId();
      
      if(i > 0) {
        result.append(",\n");
      }
      result.append(getPermissionParameters(permName));
    }
    result.append("\n");
    return result.toString();
  }
  
  /**
   * Unlike getPermissionsDescription, adds the trailing newline only when some permission produced
   * text, so an array with no differences yields empty and no SET_PERMISSIONS description.
   */
  protected String getPermissionsChanges(BasePermission[] permissions) {
    StringBuilder result = new StringBuilder();
    for(int i = 0; i < permissions.length; i++) {
      if(result.length() > 0) {
        result.append(",\n");
      }
      result.append(getPermissionChanges(permissions[i]));
    }
    
    if(result.length() > 0) {
      result.append("\n");
    }
    return result.toString();
  }
  
  @Override
  public String getEventDescription() {
    StringBuilder result = new StringBuilder();
    String propertiesResult = "";
    String permissionsResult = "";
    // Each branch leaves result empty when there is nothing to report; an empty result skips all
    // the suffix work below, and the method returns an empty string.
    switch(this.type) {
      case CREATE:
        // user was created
        result.append(CREATE_EVENT);
        break;
      case UPDATE_PROPERTIES:
        // user properties were changed
        if(this.properties != null) {
          propertiesResult = this.getPropertiesChanges(this.properties);
          if(propertiesResult.length() > 0) {
            result.append(UPDATE_PROPERTIES_EVENT);
          }
        }
        break;
      case SET_PERMISSIONS:
        // user permissions were changed
        if((this.permissionValues != null) && (this.permissionValues.length > 0)) {
          permissionsResult = this.getPermissionsChanges(this.permissionValues);
          if(permissionsResult.length() > 0) {
            result.append(SET_PERMISSIONS_EVENT);
          }
        }
        break;
      case ADD_PERMISSIONS:
        if((this.permissionValues != null) && (this.permissionValues.length > 0)) {
          permissionsResult = this.getPermissionsDescription(this.permissionValues);
          if(permissionsResult.length() > 0) {
            result.append(ADD_PERMISSIONS_EVENT);
          }
        }
        break;
      case REMOVE_PERMISSIONS:
        if((this.permissionValues != null) && (this.permissionValues.length > 0)) {
          permissionsResult = this.getPermissionsDescription(this.permissionValues);
          if(permissionsResult.length() > 0) {
            result.append(REMOVE_PERMISSIONS_EVENT);
          }
        }
        break;
      case REMOVE:
        // user was removed
        result.append(REMOVE_EVENT);
        break;
      default:
    }
    
    // The prefix is inserted in reverse order at position 0, giving "[userId@hostId] ". The issuer
    // is not externalized, so without one the prefix is left out.
    if(result.length() > 0) {
      if(this.issuerUser != null) {
        result.insert(0, "] ");
        result.insert(0, this.issuerUser.getHostId());
        result.insert(0, "@");
        result.insert(0, this.issuerUser.getUserId());
        result.insert(0, "[");
      }
      
      // Example: issuer admin on host h1 removing bob gives "[admin@h1] Removed 'bob' user". A
      // property update appends ": [password was changed]", and permission events append ",
      // permissions:" plus the newline-separated list.
      result.append(" \'");
      result.append(this.name);
      result.append("\' user");
      if(propertiesResult.length() > 0) {
        result.append(": [");
        result.append(propertiesResult);
        result.append("]");
      }
      
      if(permissionsResult.length() > 0) {
        result.append(", permissions:\n");
        result.append(permissionsResult);
      }
    }
    
    return result.toString();
  }

}
