package com.zalrizo.util.configprovider;

/**
 * provides config info concerning an adapter
 */
public interface IAdapterConfigProvider
{
   /**
    * Set a new Adapter Kind in Provider
    */
   void setAdapterKind(String kind);


   /**
    * Set a new Adapter Name 
    */
   void setAdapterName(String name);
   
   /**
    * set the values only if specific attributes are not available
    * @param provider values default are taken from provider
    */
   void setDefaults(IAdapterConfigProvider provider);
   
   /**
    * set the Adapter's start compress threshold value
    */
   void setStartCompressionThreshold(int threshold);

   /**
    * @return the Adapter kind which the provided entity is responsible for
    */
   String getAdapterKind();


   /**
    * @return the Adapter name which the provided entity is responsible for
    */
   String getAdapterName();
   
   /**
    * -1 means no threshold was configured, as used by AdapterConfigProvider.
    */
   int getStartCompressionThreshold();
}
// End of IAdapterConfigProvider interface definition
