/*
 * Element spec that is also a parameters container and can take its parameters from another
 * container.
 */
package com.zalrizo.report;

import com.zalrizo.util.IParametersContainer;

public interface IRPTParameterizedElementSpec extends IRPTElementSpec, IParametersContainer {

    public void setParameters(IParametersContainer parametersContainer);
}
