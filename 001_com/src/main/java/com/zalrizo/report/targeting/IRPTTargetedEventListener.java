package com.zalrizo.report.targeting;

import com.zalrizo.report.IRPTEventListener;

public interface IRPTTargetedEventListener extends IRPTEventListener {

    /**
     * {@code IRPTEventListener} decomposed container, e.g. RPTChainReport or RPTConditionReport instance.
     */
    IRPTEventListener getContainingChainReport();
}
