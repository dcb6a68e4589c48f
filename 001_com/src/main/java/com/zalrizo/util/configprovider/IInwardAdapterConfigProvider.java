package com.zalrizo.util.configprovider;

/**
 * Configuration for an inbound adapter.
 */
public interface IInwardAdapterConfigProvider extends IAdapterConfigProvider
{
   /**
    * clones the instance
    * @return the clone of this instance, the clone may have changed elements
    */
   IInwardAdapterConfigProvider cloneAdapter();
}
// End of IInwardAdapterConfigProvider interface definition
