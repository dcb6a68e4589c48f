package com.zalrizo.recorddata;

/**
 * Empty implementation of {@link IRDRecordFacilityAdminListener}.
 */
public class RDAbstractRecordFacilityAdminListener implements IRDRecordFacilityAdminListener {

    /** {@inheritDoc} */
    @Override
    public void onNameAdded(String name) {
    }

    /** {@inheritDoc} */
    @Override
    public void onNameRemoved(String name) {
    }

    /** {@inheritDoc} */
    @Override
    public void onDataFeedConnecting(String dataFeedName) {
    }

    /** {@inheritDoc} */
    @Override
    public void onDataFeedConnected(String dataFeedName) {
    }

    /** {@inheritDoc} */
    @Override
    public void onDataFeedDisconnecting(String dataFeedName) {
    }

    /** {@inheritDoc} */
    @Override
    public void onDataFeedDisconnected(String dataFeedName, String reasonCode,
            Object details) {
    }

    /** {@inheritDoc} */
    @Override
    public void onDataFeedError(String errorName, String errorText, Object details) {
    }

    /** {@inheritDoc} */
    @Override
    public void onDataFeedInfo(String infoName, String infoText, Object details) {
    }

    /** {@inheritDoc} */
    @Override
    public void onDataFeedCustomStatusUpdate(String adapterName, String statusContent) {
    }

}
