/*
 * A no-op defaulting action: apart from equals, each method either does nothing or returns null,
 * except toString, which returns an empty string. It holds no state, so every instance behaves the
 * same.
 */
package com.zalrizo.util.defaulting.actions;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.defaulting.DebugMode;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IDefaulterHelper;

import java.util.Map;

/**
 * Dummy action which does not do anything. 
 * 
 * 
 */
public class DummyDefaulterAction implements IDefaulterAction {

    /* (non-Javadoc)
     * @see com.zalrizo.util.defaulting.actions.IDefaulterAction#getActionType()
     */
    public Object getActionType() {
        // Returns no type identifier, unlike the other actions, which return their ACTION_TYPE
        // constant.
        return null;
    }

    /**
     * Does nothing.
     */
    public void perform(IDefaulterHelper dataManager, DebugMode modeToDebug) throws DefaulterException {
    }

    /* (non-Javadoc)
     * @see com.zalrizo.util.defaulting.actions.IDefaulterAction#toString(com.zalrizo.util.IFieldsMetaData, com.zalrizo.util.defaulting.IDefaulterHelper)
     */
    public String toString(IFieldsMetaData fieldsMetaData, IDefaulterHelper dataManager) {
       return "";
    }

    /* (non-Javadoc)
     * @see com.zalrizo.util.defaulting.actions.IDefaulterAction#getFieldsAndValues(com.zalrizo.util.defaulting.IDefaulterDataProvider)
     */
    public Map<Object,Object[]> getFieldsAndValues(IDefaulterDataProvider dataProvider) {
       // Reports no fields by returning null, not an empty map.
       return null;
    }
    
    /* (non-Javadoc)
     * @see com.zalrizo.util.defaulting.actions.IDefaulterAction#getDebugMode()
     */
    public DebugMode getDebugMode() {
        return null;
    }
    
    /**
     * Since the class has no fields, any two instances are equal, including instances of
     * subclasses, because the check is instanceof.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null)
            return false;
        else
            return object instanceof DummyDefaulterAction;
    }
    
    /* (non-Javadoc)
     * @see com.zalrizo.util.defaulting.actions.IDefaulterAction#getComment()
     */
    public String getComment() {
        return null;
    }
    
    /**
     * A dry run has nothing to check here, so it never throws.
     */
    public void runDry(IDefaulterHelper dataProvider)
            throws DefaulterException {
        // do nothing.
    }
}
