/*
 * A query that holds parameters, adding no members to IParametersContainer.
 */
package com.zalrizo.report.external;

import com.zalrizo.util.IParametersContainer;

public interface IRPTParametrizedQuery extends IParametersContainer {

}
