/*
 * Keeps a group's member lists, user ids under "users" and group ids under "groups", in the
 * properties inherited from User, and stores each change. Every mutator reads the old array,
 * writes the new one and calls saveProperties. If that throws SecurityAssistantException, it
 * writes the old array back before rethrowing, so memory matches what was stored. All methods
 * synchronize on the group instance, so no other method can read or change this group during a
 * read, modify and save sequence.
 */
package com.zalrizo.security.assistant;

import com.zalrizo.util.Configurator;
import com.zalrizo.util.UtilityFunctions;

import java.util.Arrays;

public abstract class Group extends User { 
    
    public Group(String sGroupName)
            throws SecurityAssistantException {
        super(sGroupName);
    }

    public Group(String sGroupName, Configurator cfgProperties) 
            throws SecurityAssistantException { 
        super(sGroupName,cfgProperties);
    } 
    
    
    /**
     * Both lists are updated and saved together, and one failed save restores both; merging is
     * left to UtilityFunctions.uniteArrays.
     */
    public synchronized void addChilds(String[] users, String[] groups) throws SecurityAssistantException {

        String[] cOldUserList =
            properties_.getPropertyArrayValue("users", true, new String[0]);
        String[] cOldGroupList =
            properties_.getPropertyArrayValue("groups", true, new String[0]);

        String[] cNewUserList =
            UtilityFunctions.uniteArrays(cOldUserList, users);
        String[] cNewGroupList =
            UtilityFunctions.uniteArrays(cOldGroupList, groups);

        properties_.setPropertyValue("users", cNewUserList);
        properties_.setPropertyValue("groups", cNewGroupList);

        try {
            saveProperties();
        }
        catch (SecurityAssistantException ex) {
            properties_.setPropertyValue("users", cOldUserList);
            properties_.setPropertyValue("groups", cOldGroupList);
            throw ex;
        }
    }
    
    /**
     * Returns false without saving when usersId is already listed. With users ["a"], passing "a"
     * gives false; passing "b" writes the united list and returns true once the save succeeds.
     */
    public synchronized boolean addChildUser(String usersId)
            throws SecurityAssistantException {
        boolean bDone = false;
        String[] cOldUserList =
            properties_.getPropertyArrayValue("users", true, new String[0]);
        if (Arrays.asList(cOldUserList).contains(usersId) == false) {
            String[] cNewUserList =
                UtilityFunctions.uniteArrays(cOldUserList,
                new String[] { usersId });
            properties_.setPropertyValue("users", cNewUserList);
            try {
                saveProperties();
                bDone = true;
            }
            catch (SecurityAssistantException ex) {
                properties_.setPropertyValue("users", cOldUserList);
                throw ex;
            }
        }
        return bDone;
    }
    
    /**
     * Same rule as addChildUser, applied to the "groups" list: an id that is already present is
     * neither added nor saved again.
     */
    public synchronized boolean addChildGroup(String groupId)
            throws SecurityAssistantException {
        boolean bDone = false;
        String[] cOldGroupList =
            properties_.getPropertyArrayValue("groups", true, new String[0]);
        if (Arrays.asList(cOldGroupList).contains(groupId) == false) {
            String[] cNewGroupList =
                UtilityFunctions.uniteArrays(cOldGroupList,
                new String[] { groupId });
            properties_.setPropertyValue("groups", cNewGroupList);
            try {
                saveProperties();
                bDone = true;
            }
            catch (SecurityAssistantException ex) {
                properties_.setPropertyValue("groups", cOldGroupList);
                throw ex;
            }
        }
        return bDone;
    }

    /**
     * Saves whenever the list is non-empty, even if usersId was not in it, and then returns true.
     * An empty list returns false with no save.
     */
    public synchronized boolean removeChildUser(String usersId)
            throws SecurityAssistantException {

        boolean bDone = false;
        String[] cOldUserList =
            properties_.getPropertyArrayValue("users", true, new String[0]);
        if (cOldUserList.length > 0) {
            String[] cNewUserList =
                UtilityFunctions.excludeFromArray(cOldUserList,
                new String[] { usersId });
            properties_.setPropertyValue("users", cNewUserList);
            try {
                saveProperties();
                bDone = true;
            }
            catch (SecurityAssistantException ex) {
                properties_.setPropertyValue("users", cOldUserList);
                throw ex;
            }
        }
        return bDone;
    }

    /**
     * Unlike removeChildUser, this saves and returns true only when the result is shorter than the
     * old list. Removing an id that is not listed leaves storage untouched and returns false.
     */
    public synchronized boolean removeChildGroup(String groupId)
            throws SecurityAssistantException {
        boolean bDone = false;
        String[] cOldGroupList =
            properties_.getPropertyArrayValue("groups", true, new String[0]);
        if (cOldGroupList.length > 0) {
            String[] cNewGroupList =
                UtilityFunctions.excludeFromArray(cOldGroupList,
                new String[] { groupId });
            if (cNewGroupList.length < cOldGroupList.length) {
                properties_.setPropertyValue("groups", cNewGroupList);
                try {
                    saveProperties();
                    bDone = true;
                }
                catch (SecurityAssistantException ex) {
                    properties_.setPropertyValue("groups", cOldGroupList);
                    throw ex;
                }
            }
        }
        return bDone;
    }

    public synchronized void removeAllChilds() throws SecurityAssistantException {
        // acquire reference to data to restore in case of an exception
        String[] cOldUserList =
            properties_.getPropertyArrayValue("users", true, new String[0]);
        String[] cOldGroupList =
            properties_.getPropertyArrayValue("groups", true, new String[0]);

        // Both lists are cleared by writing empty strings, not empty arrays.
        properties_.setPropertyValue("users", "");
        properties_.setPropertyValue("groups", "");

        try {
            saveProperties();
        }
        catch (SecurityAssistantException ex) {
            properties_.setPropertyValue("users", cOldUserList);
            properties_.setPropertyValue("groups", cOldGroupList);
            throw ex;
        }
    }


    
    /**
     * Returns an empty array when "users" is not set. The getters share the instance lock, so they
     * wait while a mutator is saving.
     */
    public synchronized String[] getChildUsers() {
        return properties_.getPropertyArrayValue("users", true, new String[0]);
    }
    
    public synchronized String[] getChildGroups() {
        return properties_.getPropertyArrayValue("groups", true, new String[0]);
    }    
}
