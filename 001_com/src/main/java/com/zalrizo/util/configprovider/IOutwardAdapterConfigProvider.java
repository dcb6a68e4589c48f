package com.zalrizo.util.configprovider;

/**
 * Configuration for an outbound adapter. It adds a remote reference.
 */
public interface IOutwardAdapterConfigProvider extends IAdapterConfigProvider
{
   /**
    * clones the instance
    * @return the clone of this instance, the clone can have changed elements
    */
   IOutwardAdapterConfigProvider cloneAdapter();
   

   /**
    * Set a remote reference for an outdward adapter config
    * @param ref
    */
   void setRemoteReference(String ref);
   
   /**
    * get the remote reference for the outdward adapter
    * @return String reference
    */
   String getRemoteReference();
}
// End of IOutwardAdapterConfigProvider interface definition
