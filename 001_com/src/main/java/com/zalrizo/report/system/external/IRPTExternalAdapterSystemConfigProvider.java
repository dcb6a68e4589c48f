package com.zalrizo.report.system.external;

import com.zalrizo.report.external.RPTExternalAdapterCreator;
import com.zalrizo.report.system.IRPTElementSystemConfigProvider;

/**
 * Interface that specifies the capabilities that must
 * be implemented and supplied by a configuration provider
 * that wishes to specify an external adapter system
 * @see RPTExternalAdapterSystem
 */
public interface IRPTExternalAdapterSystemConfigProvider extends IRPTElementSystemConfigProvider{
    /**
     * Get the external adapter creator that is to be used
     */
    public RPTExternalAdapterCreator getExternalAdapterCreator();
}
