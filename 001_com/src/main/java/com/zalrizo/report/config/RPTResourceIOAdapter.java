package com.zalrizo.report.config;

/**
 * An empty adapter for the report resource listener so that interested entities
 * need only write the methods that apply.
 *
 *
 */

public class RPTResourceIOAdapter implements IRPTResourceIOListener {

    /**
     * resourceWasSaved
     *
     * A resource managed by the report spec load/saver was saved.
     *
     */
    public void resourceWasSaved(RPTResourceIOEvent event) {
    }

    /**
     * resourceWasLoaded
     *
     * A resource managed by the report spec load/saver was loaded.
     *
     */
    public void resourceWasLoaded(RPTResourceIOEvent event) {
    }

    /**
     * resourceWasNotSaved
     *
     * A resource managed by the report spec load/saver failed to be saved
     */
    public void resourceWasNotSaved(RPTResourceIOEvent event) {
    }

}
