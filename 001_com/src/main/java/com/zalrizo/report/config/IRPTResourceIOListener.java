package com.zalrizo.report.config;

/**
 * Implemented by listeners to resource IO events
 *
 *
 */

public interface IRPTResourceIOListener {
    /**
     * Called after a resource has been written successfully.
     */
    public void resourceWasSaved(RPTResourceIOEvent event);
    public void resourceWasLoaded(RPTResourceIOEvent event);
    /**
     * Called when a save attempt failed, so listeners can react without an exception reaching
     * them.
     */
    public void resourceWasNotSaved(RPTResourceIOEvent event);
}
