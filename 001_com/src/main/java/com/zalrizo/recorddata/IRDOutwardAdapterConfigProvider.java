/*
 * Record-data outward adapter config provider; declares no members.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

public interface IRDOutwardAdapterConfigProvider extends IOutwardAdapterConfigProvider {
}
