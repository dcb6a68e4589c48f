/*
 * Creates gate adapters by reflection and initializes each with a config provider before returning
 * it. It uses the same static singleton lifecycle as the converter registry: initialize once, and
 * uninitialize before initializing again. Initialization exceptions pass through unchanged. Other
 * exceptions, such as an unknown class name or a missing accessible no-argument constructor, are
 * wrapped in a creation exception.
 */
package com.zalrizo.report.gate.adapters;

public class RPTGateAdapterFactory {

    private static RPTGateAdapterFactory instance = null;

    public static void initialize() {
        initialize(new RPTGateAdapterFactory());
    }

    public static synchronized void initialize(RPTGateAdapterFactory inst) {
        if ( isInitialized() ) {
            throw new IllegalStateException("Already initialized");
        }
        instance = inst;
    }

    public static boolean isInitialized() {
        return getInstance() != null;
    }

    public static RPTGateAdapterFactory getInstance() {
        return instance;
    }

    public static synchronized void uninitialize() {
        instance = null;
    }

    /**
     * Being protected, instances from outside this package come only through initialize() or a
     * subclass.
     */
    protected RPTGateAdapterFactory() {

    }

    public IRPTGateAdapter createAdapter(String adapterClassName, IRPTGateAdapterConfigProvider configProvider)
            throws RPTGateAdapterCreationException, RPTGateAdapterInitializationException {
        try {
            return createAdapter(Class.forName(adapterClassName), configProvider);
        } catch ( RPTGateAdapterInitializationException | RPTGateAdapterCreationException e ) {
            throw e;
        } catch ( Exception e ) {
            throw new RPTGateAdapterCreationException(e);
        }
    }

    public IRPTGateAdapter createAdapter(Class adapterClass, IRPTGateAdapterConfigProvider configProvider)
            throws RPTGateAdapterCreationException, RPTGateAdapterInitializationException {
        try {
            // If the class does not implement IRPTGateAdapter, the ClassCastException becomes a
            // creation exception.
            IRPTGateAdapter rtnVal = (IRPTGateAdapter) adapterClass.newInstance();
            rtnVal.initialize(configProvider);
            return rtnVal;
        } catch ( RPTGateAdapterInitializationException e ) {
            throw e;
        } catch ( Exception e ) {
            throw new RPTGateAdapterCreationException(e);
        }
    }

}
