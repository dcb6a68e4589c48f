package com.zalrizo.net.service.viewonly;

/**
 * View only helper interfaces
 */
public interface IViewOnlyMethodInfo
{
    /**
     * Check if the underlying method should be viewonly
     * @return true if it is.
     */
    boolean isViewOnly();
}
