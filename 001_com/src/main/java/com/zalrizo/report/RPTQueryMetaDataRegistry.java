/*
 * Holds query metadata keyed by query class in a single static instance. initialize must run
 * before getInstance returns anything but null, and a second call fails until uninitialize clears
 * the instance. Lookups by type string scan the registered entries.
 */
package com.zalrizo.report;

import com.zalrizo.util.map.OrderedMap;

public class RPTQueryMetaDataRegistry
{
    private static RPTQueryMetaDataRegistry instance;

    public static void initialize()
    {
        initialize(new RPTQueryMetaDataRegistry());
    }

    public static synchronized void initialize(RPTQueryMetaDataRegistry instance)
    {
        // Initializing twice throws IllegalStateException; uninitialize must be called before a
        // new instance is installed.
        if(isInitialized())
        {
            throw new IllegalStateException("Already initialized");
        }
        RPTQueryMetaDataRegistry.instance = instance;
    }

    public static boolean isInitialized() {
        return getInstance() != null;
    }

    public static RPTQueryMetaDataRegistry getInstance()
    {
        return instance;
    }

    public static synchronized void uninitialize() {

        instance = null;
    }

    /**
     * Entries follow the map's order, which getQueryClasses and getQueryClassByType both use.
     */
    private OrderedMap<Class<?>, IRPTQueryMetaData> metaDataByClass = new OrderedMap();

    public int getRegisteredQueryMetaDataCount() {
        return metaDataByClass.size();
    }

    public void registerQueryMetaData(IRPTQueryMetaData metaData) {

        metaDataByClass.put(metaData.getQueryClass(), metaData);
    }

    public void unregisterQueryMetaData(IRPTQueryMetaData metaData) {

        unregisterQueryMetaData(metaData.getQueryClass());
    }

    public void unregisterQueryMetaData(Class queryClass) {

        metaDataByClass.remove(queryClass);
    }

    public boolean isQueryMetaDataRegistered(IRPTQueryMetaData metaData) {

        return metaDataByClass.containsKey(metaData.getQueryClass());
    }

    public Class[] getQueryClasses() {

        Class [] queryClasses = new Class[metaDataByClass.size()];
        metaDataByClass.keySet().toArray(queryClasses);
        return queryClasses;
    }

    public IRPTQueryMetaData getQueryMetaData(Class queryClass) {

        return metaDataByClass.get(queryClass);
    }

    public IRPTQueryMetaData getQueryMetaData(String queryType)
    {
        return getQueryMetaData(getQueryClassByType(queryType));
    }

    public Class getQueryClassByType(String queryType) {

        // A linear scan that returns the first metadata whose type string equals queryType. With
        // no match it returns null, which getQueryMetaData(String) then passes on as the lookup
        // key.
        for(IRPTQueryMetaData queryMetaData : metaDataByClass.values()) {
            if(queryMetaData.getQueryTypeString().equals(queryType)) {
                return queryMetaData.getQueryClass();
            }
        }
        return null;
    }

    public String getQueryTypeByClass(Class queryClass) {

        IRPTQueryMetaData metaData = getQueryMetaData(queryClass);
        // Null when the class is not registered.
        return metaData != null ? metaData.getQueryTypeString() : null;
    }
}
