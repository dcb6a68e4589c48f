package com.zalrizo.util.defaulting;

/**
 *
 * Allow define and use non-standard implementations of related
 * {@link IDefaulter} parts.
 *
 * @see IDefaulter
 */
public interface IDefaulterCustomImplementationRegistry {

    /**
     * Registers defined custom implementation.
     *
     * @param customImplementationInfo
     *            the custom implementation info.
     *
     * @throws IllegalArgumentException
     *             if implementation for given name was already registered or
     *             given custom implementation does not allow one to create it
     */
    void registerCustomImplementation(IDefaulterCustomImplementationInfo customImplementationInfo);

    /**
     * Removes the registration keyed by the rule syntactic element name.
     */
    void unregisterCustomImplementation(String syntacticElement);

    void unregisterCustomImplementation(IDefaulterCustomImplementationInfo implementationInfo);

    /**
     * Tells whether an implementation is registered under the syntactic element name.
     */
    boolean isCustomImplementationRegistered(String syntacticElement);

    /**
     * Same check as by name, using the info object to identify the registration.
     */
    boolean isCustomImplementationRegistered(IDefaulterCustomImplementationInfo implementationInfo);

    /**
     * Gets registered custom implementation definition.
     *
     * @param syntacticElement
     *            the defaulter rule syntactic element (name).
     *
     * @return the registered definition of custom implementation of syntactic
     *         element, or null if custom implementation is not defined for
     *         thist name
     */
    IDefaulterCustomImplementationInfo getCustomImplementationInfo(String syntacticElement);

    /**
     * Gets all info objects for given type of implementation.
     *
     * @param type
     *            type of implementation searched.
     *
     * @return array of info
     */
    IDefaulterCustomImplementationInfo[] getCustomImplementationInfos(IDefaulterCustomImplementationInfo.Type type);

}
