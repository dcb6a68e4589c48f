package com.zalrizo.util.defaulting;

public interface IDefaulterCustomImplementationInfo {

    /**
     * Kinds of pluggable implementation that the registry groups by.
     */
    public enum Type {
       CustomCondition,
       ValueProvider,
       ValuesProvider,
       CustomAction
    }

    Type getType();

    /**
     * Returns given implementation description.
     *
     * @return implementation description
     *
     * @see IDefaulterCustomImplementationRegistry
     */
    String getDescription();

    /**
     * Returns given implementation class name.
     *
     * @return implementation class name
     *
     * @see IDefaulterCustomImplementationRegistry
     */
    String getClassName();

    /**
     * Editor class names for configuring the implementation in a user interface.
     */
    String getParameterEditorClassName();

    String getAdvancedParametersEditorClassName();

}
