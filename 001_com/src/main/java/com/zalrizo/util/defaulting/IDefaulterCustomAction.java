package com.zalrizo.util.defaulting;

import com.zalrizo.util.xml.XMLData;

/**
 * Action supplied by class name; initialize is called before perform.
 */
public interface IDefaulterCustomAction {

    /**
     * Initializes the custom action implementation class. If any external
     * data was specified for the custom action, it can be retrieved from
     * XMLData passed as parameter.
     *
     * @param configuration
     *            Custom action configuration
     * @param data
     *            XMLData for the custom action.
     */
    void initialize(Object configuration, XMLData data);

    /**
     * Performs actions that need to be done on fields
     *
     * @param defaulterHelper
     *            The {@link IDefaulter} interface implementor used for field
     *            values retrieval.
     * @throws DefaulterException
     *             If an error occurs during field values update.
     */
    void perform(IDefaulterHelper defaulterHelper) throws DefaulterException;

}
