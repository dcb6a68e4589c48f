package com.zalrizo.security.assistant;

import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.util.Configurator;

import java.util.ArrayList;
import java.util.List;

/**
 * A user: his profile properties and his own permissions, held in memory and kept in a storage
 * that the subclass implements. Every change is saved at once and undone in memory when the save
 * fails.
 */
public abstract class User {
    protected String name_;
    protected Configurator properties_;
    protected List<BasePermission> permissions_ = new ArrayList<BasePermission>();

    /**
     * Loads the user from the storage; the properties stay null when it holds no profile.
     */
    public User(String name) throws SecurityAssistantException {
        name_ = name;
        // The load methods run inside this constructor, before a subclass's own field
        // initialisers, so they may rely only on name_ and the fields declared here.
        loadProperties();
        loadPermissions();
    }

    /**
     * Stores the given profile as the user's profile.
     */
    public User(String name, Configurator properties) throws SecurityAssistantException {
        name_ = name;
        // A null profile becomes an empty one, so saveProperties always has something to write.
        properties_ = properties != null ? properties : new Configurator();
        saveProperties();
        loadPermissions();
    }

    protected abstract void loadProperties() throws SecurityAssistantException;

    protected abstract void loadPermissions() throws SecurityAssistantException;

    protected abstract void saveProperties() throws SecurityAssistantException;

    protected abstract void savePermissions() throws SecurityAssistantException;

    /**
     * Removes the user's profile and permissions from the storage.
     */
    public abstract void removeStorage() throws SecurityAssistantException;

    public String getName() {
        return name_;
    }

    public synchronized Configurator getProperties() {
        return properties_;
    }

    public synchronized void setProperties(Configurator properties) throws SecurityAssistantException {
        Configurator old = properties_;
        properties_ = properties;
        try {
            saveProperties();
        }
        catch (SecurityAssistantException ex) {
            properties_ = old;
            throw ex;
        }
    }

    /**
     * Adds the given properties to the profile, replacing those of the same key.
     */
    @SuppressWarnings("unchecked")
    public synchronized void addProperties(Configurator properties) throws SecurityAssistantException {
        // The profile must not be null here. putAll changes the object in place, so a clone is
        // kept to roll back to; after a failed save the clone becomes the profile, while an object
        // fetched earlier from getProperties keeps the added keys.
        Configurator old = (Configurator) properties_.clone();
        properties_.putAll(properties);
        try {
            saveProperties();
        }
        catch (SecurityAssistantException ex) {
            properties_ = old;
            throw ex;
        }
    }

    public synchronized BasePermission[] getPermissions() {
        // A copy; changing the returned array does not change the user.
        return permissions_.toArray(new BasePermission[permissions_.size()]);
    }

    public synchronized void setPermissions(BasePermission[] permissions) throws SecurityAssistantException {
        // Snapshot taken before the list changes, so a failed save can restore it.
        List<BasePermission> old = new ArrayList<BasePermission>(permissions_);
        permissions_.clear();
        // Entries are taken as given; names repeated in the array are not merged.
        for (BasePermission permission : permissions) {
            permissions_.add(permission);
        }
        savePermissions(old);
    }

    /**
     * Puts the permission in place of the user's permission of the same name, or adds it.
     */
    public synchronized void setPermission(BasePermission permission) throws SecurityAssistantException {
        List<BasePermission> old = new ArrayList<BasePermission>(permissions_);
        int i = indexOf(permission);
        if (i < 0) {
            permissions_.add(permission);
        }
        else {
            permissions_.set(i, permission);
        }
        savePermissions(old);
    }

    /**
     * Adds the permission unless the user has one of the same name.
     */
    public synchronized boolean addPermission(BasePermission permission) throws SecurityAssistantException {
        if (indexOf(permission) >= 0) {
            return false;
        }
        List<BasePermission> old = new ArrayList<BasePermission>(permissions_);
        permissions_.add(permission);
        savePermissions(old);
        return true;
    }

    /**
     * Removes the user's permission of the same name.
     */
    public synchronized boolean removePermission(BasePermission permission) throws SecurityAssistantException {
        int i = indexOf(permission);
        if (i < 0) {
            return false;
        }
        List<BasePermission> old = new ArrayList<BasePermission>(permissions_);
        permissions_.remove(i);
        savePermissions(old);
        return true;
    }

    private int indexOf(BasePermission permission) {
        for (int i = 0; i < permissions_.size(); i++) {
            // Matching is by name only, so a permission with the same name but other content
            // counts as the same one.
            if (permissions_.get(i).equalsByName(permission)) {
                return i;
            }
        }
        return -1;
    }

    private void savePermissions(List<BasePermission> old) throws SecurityAssistantException {
        try {
            savePermissions();
        }
        catch (SecurityAssistantException ex) {
            // Restores the contents into the same list object instead of replacing it.
            permissions_.clear();
            permissions_.addAll(old);
            throw ex;
        }
    }
}
