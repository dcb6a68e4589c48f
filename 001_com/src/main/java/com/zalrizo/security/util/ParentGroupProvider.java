/*
 * Supplies a default field value: it reads an id from another field and resolves it to that
 * object's single parent group. The id is treated as a group when it appears in the admin
 * assistant's group list, and otherwise as a user. Exactly one parent yields its id; none or
 * several yield null, with an error logged unless logging is turned off.
 */
package com.zalrizo.security.util;

import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IFieldValueProvider;

public class ParentGroupProvider implements IFieldValueProvider {
    @Override
    public Object getValue(Object entity, IDefaulterDataProvider defaulterDataProvider, Object fieldID) {
        // fieldID names the field that holds the id; if that field has no value, the default is
        // null.
        Object o = defaulterDataProvider.getValue(fieldID);
        if (o != null) {
            return getParentGroupOfUser(o);
        } else {
            GlobalSystem.getLogFacility().error().write("ParentGroupProvider could not retrieve userID from '" + fieldID + "' field");
            return null;
        }
    }

    public static String getParentGroupOfUser(Object objectID) {
        return getParentGroupOfUser(objectID, true);
    }

    public static String getParentGroupOfUser(Object objectID, boolean logProblems) {
        try {
            String[] parents;

            // The id is compared against all group ids. For example, id "sales" found among groups
            // returns the parent groups of "sales", while an unknown id "jdoe" is looked up as a
            // user's groups.
            if (UtilityFunctions.indexOfInArray(objectID, SecuritySystem.getInstance().getAdminAssistant().getGroups(null)) >= 0)
                parents = SecuritySystem.getInstance().getAdminAssistant().getParentGroupsOfGroup(null, objectID.toString());
            else
                parents = SecuritySystem.getInstance().getAdminAssistant().getGroupsOfUser(null, objectID.toString());

            // A single result is the parent; ambiguity is not resolved by choosing one.
            if (parents.length == 1) {
                return parents[0];
            } else if (parents.length > 1) {
                if (logProblems) GlobalSystem.getLogFacility().error().write("ParentGroupProvider has determined that user '" + objectID + "' has more than one parent");
                return null;
            } else {
                if (logProblems) GlobalSystem.getLogFacility().error().write("ParentGroupProvider has determined that user '" + objectID + "' has no parents");
                return null;
            }
        } catch (SecurityAssistantException ex) {
            // Assistant failures are always logged and give null, whatever logProblems says.
            GlobalSystem.getLogFacility().error().write(ex);
            return null;
        }
    }
}
