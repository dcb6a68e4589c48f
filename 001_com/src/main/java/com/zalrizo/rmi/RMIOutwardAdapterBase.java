/*
 * Base for RMI outward adapters; it holds a configuration provider, which the constructor requires
 * to be non-null.
 */
package com.zalrizo.rmi;

public abstract class RMIOutwardAdapterBase implements IRMIOutwardAdapter {

	protected RMIOutwardAdapterConfigProvider configProvider_;

	public RMIOutwardAdapterBase(RMIOutwardAdapterConfigProvider configProvider_) {
		if (configProvider_ == null)
			throw new IllegalArgumentException(
					"Configuration provider cannot be null!");
		this.configProvider_ = configProvider_;
	}

	public String getAdapterKind() {
		return "RMI";
	}

	public final RMIOutwardAdapterConfigProvider getConfigProvider() {
		// An adapter needs a name or a remote reference. When both are null or empty, this method
		// throws IllegalStateException, and so does toString, which calls it.
		if (configProvider_.getAdapterName() == null
				|| configProvider_.getAdapterName().length() == 0)
			if (configProvider_.getRemoteReference() == null
					|| configProvider_.getRemoteReference().length() == 0)
				throw new IllegalStateException(
						"Incorrect adapter configuration!");
		return configProvider_;
	}

	public String toString() {
		return getConfigProvider().getAdapterKind() + " outward adapter "
				+ "with name " + getConfigProvider().getAdapterName();
	}

}
