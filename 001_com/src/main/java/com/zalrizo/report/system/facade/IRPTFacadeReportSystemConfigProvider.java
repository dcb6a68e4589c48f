package com.zalrizo.report.system.facade;

import com.zalrizo.report.facade.RPTFacadeReportCreator;
import com.zalrizo.report.system.IRPTElementSystemConfigProvider;

/**
 * Interface that specifies the capabilities that must
 * be implemented and supplied by a configuration provider
 * that wishes to specify a facade report system
 */
public interface IRPTFacadeReportSystemConfigProvider extends IRPTElementSystemConfigProvider{
    /**
     * Get the facade report creator that is to be used
     */
    public RPTFacadeReportCreator getFacadeReportCreator();
}
