package com.zalrizo.eltrader.engine.filedb;

import com.zalrizo.util.value.datetime.SubSecondPrecision;

/**
 * The default implementaion of IELTFdbLogFacilityConfig
 */
public class ELTFdbDefaultLogFacilityConfig implements IELTFdbLogFacilityConfig {

    protected IELTFdbTableConfig inTableConfig_;

    protected IELTFdbTableConfig outTableConfig_;

    protected IELTFdbTableConfig pendingTableConfig_;

    protected IELTFdbTableConfig sessionInfoTableConfig_;

    protected int logLevel_;

    /**
     * Set only through setExcludedMsgTypes; the public constructor leaves it null.
     */
    protected String[] excludedMsgTypes_;

    protected String connectionName_;

    protected boolean useSendingQueue_;

    /**
     * Set only through setSubSecondPrecision; the public constructor leaves it null.
     */
    protected SubSecondPrecision subSecondPrecision_;

    protected boolean ignoreTestReqId_;

    /**
     * Constructs the object with provided arguments.
     */
    public ELTFdbDefaultLogFacilityConfig(IELTFdbTableConfig inTableConfig, IELTFdbTableConfig outTableConfig,
            IELTFdbTableConfig pendingTableConfig, IELTFdbTableConfig sessionInfoTableConfig_, int logLevel,
            String connectionName, boolean useSendingQueue, boolean ignoreTestReqId) {

        setInTableConfig(inTableConfig);
        setOutTableConfig(outTableConfig);
        setPendingTableConfig(pendingTableConfig);
        setSessionInfoTableConfig(sessionInfoTableConfig_);
        setLogLevel(logLevel);
        setConnectionName(connectionName);
        setUseSendingQueue(useSendingQueue);
        setIgnoreTestReqId(ignoreTestReqId);
    }

    /**
     * Leaves every field unset; subclasses are expected to fill them through the protected
     * setters.
     */
    protected ELTFdbDefaultLogFacilityConfig() {
    }

    @Override
    public IELTFdbTableConfig getInTableConfig() {
        return inTableConfig_;
    }

    @Override
    public IELTFdbTableConfig getOutTableConfig() {
        return outTableConfig_;
    }

    @Override
    public IELTFdbTableConfig getPendingTableConfig() {
        return pendingTableConfig_;
    }

    @Override
    public IELTFdbTableConfig getSessionInfoTableConfig() {
        return sessionInfoTableConfig_;
    }

    @Override
    public int getLogLevel() {
        return logLevel_;
    }

    @Override
    public String[] getExcludedMsgTypes() {
        return excludedMsgTypes_;
    }

    @Override
    public String getConnectionName() {
        return connectionName_;
    }

    @Override
    public boolean getUseSendingQueue() {
        return useSendingQueue_;
    }

    @Override
    public SubSecondPrecision getSubSecondPrecision() {
        return subSecondPrecision_;
    }

    @Override
    public boolean ignoreTestReqId() {
        return ignoreTestReqId_;
    }

    /**
     * Sets the in table config.
     * 
     * @param inTableConfig
     */
    protected void setInTableConfig(IELTFdbTableConfig inTableConfig) {
        inTableConfig_ = inTableConfig;
    }

    /**
     * Sets the out table config.
     * 
     * @param outTableConfig
     */
    protected void setOutTableConfig(IELTFdbTableConfig outTableConfig) {
        outTableConfig_ = outTableConfig;
    }

    /**
     * Sets the pending table config.
     * 
     * @param pendingTableConfig
     */
    protected void setPendingTableConfig(IELTFdbTableConfig pendingTableConfig) {
        pendingTableConfig_ = pendingTableConfig;
    }

    /**
     * @param sessionInfoTableConfig_ The sessionInfoTableConfig_ to set.
     */
    protected void setSessionInfoTableConfig(IELTFdbTableConfig sessionInfoTableConfig_) {
        this.sessionInfoTableConfig_ = sessionInfoTableConfig_;
    }

    /**
     * @param logLevel
     */
    protected void setLogLevel(int logLevel) {
        logLevel_ = logLevel;
    }

    /**
     * Sets the excluded message types.
     * 
     * @param excludedMsgTypes
     */
    protected void setExcludedMsgTypes(String[] excludedMsgTypes) {
        excludedMsgTypes_ = excludedMsgTypes;
    }

    /**
     * Sets the connection name.
     * 
     * @param connectionName
     */
    protected void setConnectionName(String connectionName) {
        connectionName_ = connectionName;
    }

    /**
     * Sets whether the sending queue is used.
     * 
     * @param useSendingQueue
     */
    protected void setUseSendingQueue(boolean useSendingQueue) {
        useSendingQueue_ = useSendingQueue;
    }

    /**
     * @param subSecondPrecision The subSecondPrecision_ to set.
     */
    protected void setSubSecondPrecision(SubSecondPrecision subSecondPrecision) {
        subSecondPrecision_ = subSecondPrecision;
    }

    /**
     * @return true if the out table name differs from the in table name.
     */
    @Override
    public boolean useOutTable() {
        // Both in and out table configs must be non-null here; equal names mean outgoing messages
        // share the in table.
        return !inTableConfig_.getTableName().equals(outTableConfig_.getTableName());
    }

    /**
     * @return true if the sending queue is used and the pending table differs
     * from both the in and the out table.
     */
    @Override
    public boolean usePendingTable() {
        // The sending queue flag is checked first, so the pending table config is not touched when
        // it is false.
        return useSendingQueue_ &&
                !pendingTableConfig_.getTableName().equals(inTableConfig_.getTableName()) &&
                !pendingTableConfig_.getTableName().equals(outTableConfig_.getTableName());
    }

    public void setIgnoreTestReqId(boolean ignoreTestReqId) {
        ignoreTestReqId_ = ignoreTestReqId;
    }
}
