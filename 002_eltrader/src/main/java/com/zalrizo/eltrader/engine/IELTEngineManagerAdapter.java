/*
 * Adds an adapter kind string to `IELTEngineManager`, as `IELTEngineAdapter` does for
 * `IELTEngine`.
 */
package com.zalrizo.eltrader.engine;

public interface IELTEngineManagerAdapter extends IELTEngineManager {

	public String getAdapterKind();
}
