package com.zalrizo.recorddata;

import javax.annotation.Nullable;

/**
 * Reloads configuration for a name, which may be null, and returns a boolean.
 */
public interface IRDReloadableConfigurable {

	boolean reloadConfig(@Nullable String pName);
}
