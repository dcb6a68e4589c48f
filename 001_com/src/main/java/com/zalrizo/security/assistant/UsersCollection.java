package com.zalrizo.security.assistant;

import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.map.CaseInsensitiveTreeMap;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory index of users by name; subclasses decide how a User is built and stored. With
 * case-insensitive logins a user is found whatever the case of the name asked for.
 */
public abstract class UsersCollection {
    protected Map<String, User> users_;

    public UsersCollection() throws SecurityAssistantException {
        // Without a security system instance, names are matched case-sensitively. The map must
        // exist before loadUsers, which fills it.
        users_ = SecuritySystem.getInstance() != null && SecuritySystem.getInstance().isCaseInsensitiveLogins()
            ? new CaseInsensitiveTreeMap<User>() : new HashMap<String, User>();
        // Called from the constructor, so a subclass's loadUsers runs before that subclass's own
        // fields are initialised.
        loadUsers();
    }

    /**
     * Loads all users from the storage, replacing those in memory.
     */
    public abstract void loadUsers() throws SecurityAssistantException;

    protected abstract User createUserInstance(String name, Configurator properties) throws SecurityAssistantException;

    protected abstract User createUserInstance(String name) throws SecurityAssistantException;

    /**
     * Replaces the user in memory by the one in the storage.
     */
    public void loadUser(String userName) throws SecurityAssistantException {
        // Reads the user from storage; a null profile means nothing is stored, so the entry is
        // dropped.
        User user = createUserInstance(userName);
        if (user.getProperties() != null) {
            users_.put(userName, user);
        }
        else {
            users_.remove(userName);
        }
    }

    public boolean hasUser(String userName) {
        return users_.containsKey(userName);
    }

    public User getUser(String userName) {
        return users_.get(userName);
    }

    public String[] getUserNames() {
        return users_.keySet().toArray(new String[users_.size()]);
    }

    /**
     * Creates and stores the user; an existing name is left untouched and false is returned.
     */
    public boolean createUser(String userName, Configurator properties) throws SecurityAssistantException {
        // An existing name causes no write to storage.
        if (users_.containsKey(userName)) {
            return false;
        }
        users_.put(userName, createUserInstance(userName, properties));
        return true;
    }

    public boolean removeUser(String userName) throws SecurityAssistantException {
        User user = users_.get(userName);
        if (user == null) {
            return false;
        }
        // Storage is removed first; if that throws, the user stays in memory.
        user.removeStorage();
        users_.remove(userName);
        return true;
    }

    /**
     * A copy of the user's profile, so that what callers add to it is not stored; an unknown user
     * yields an empty one.
     */
    public Configurator getUserProperties(String userName) {
        User user = users_.get(userName);
        // An unknown user or a user without a profile both yield a new empty profile.
        return user != null && user.getProperties() != null ? (Configurator) user.getProperties().clone() : new Configurator();
    }

    public boolean setUserProperties(String userName, Configurator properties) throws SecurityAssistantException {
        User user = users_.get(userName);
        if (user == null) {
            return false;
        }
        user.setProperties(properties);
        return true;
    }

    /**
     * An unknown user is ignored silently, unlike setUserProperties, which returns false.
     */
    public void addUserProperties(String userName, Configurator properties) throws SecurityAssistantException {
        User user = users_.get(userName);
        if (user != null) {
            user.addProperties(properties);
        }
    }

    public BasePermission[] getUserPermissions(String userName) {
        User user = users_.get(userName);
        return user != null ? user.getPermissions() : BasePermission.EMPTY_ARRAY;
    }

    public void setUserPermissions(String userName, BasePermission[] permissions) throws SecurityAssistantException {
        User user = users_.get(userName);
        if (user != null) {
            user.setPermissions(permissions);
        }
    }

    public void setUserPermission(String userName, BasePermission permission) throws SecurityAssistantException {
        User user = users_.get(userName);
        if (user != null) {
            user.setPermission(permission);
        }
    }

    public boolean addUserPermission(String userName, BasePermission permission) throws SecurityAssistantException {
        User user = users_.get(userName);
        return user != null && user.addPermission(permission);
    }

    public boolean removeUserPermission(String userName, BasePermission permission) throws SecurityAssistantException {
        User user = users_.get(userName);
        return user != null && user.removePermission(permission);
    }

    /**
     * Removes the user's permissions of the given class.
     */
    public void removeUserPermissionsByType(String userName, String className) throws SecurityAssistantException {
        // Iterates over a copy, so removing entries during the loop is fine. Only the exact class
        // name matches; subclasses are kept.
        BasePermission[] permissions = getUserPermissions(userName);
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].getClass().getName().equals(className)) {
                // Each removal is saved on its own; a failure part way leaves the earlier removals
                // stored.
                removeUserPermission(userName, permissions[i]);
            }
        }
    }

    /**
     * Clears only the in-memory index; the stored users are not touched.
     */
    public void clear() {
        users_.clear();
    }
}
