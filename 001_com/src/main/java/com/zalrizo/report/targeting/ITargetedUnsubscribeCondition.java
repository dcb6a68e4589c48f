package com.zalrizo.report.targeting;

/**
 * Interface for manipulating behaviour of subscription cleaning.
 */
public interface ITargetedUnsubscribeCondition {

    /**
     * Set if true to delete all records associated with a subscription after the last listener removed
     */
    boolean getClearOnUnsubscribe();
}
