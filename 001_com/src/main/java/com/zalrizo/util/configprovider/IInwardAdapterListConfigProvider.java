package com.zalrizo.util.configprovider;

import java.util.Iterator;

/**
 * Lists the configured inward adapters.
 */
public interface IInwardAdapterListConfigProvider
{
   /**
    * @returns iterator over all adapters that are configured
    */
   Iterator  iterator();
}
// End of IInwardAdapterListConfigProvider interface definition
