package com.zalrizo.util.configprovider;

import com.zalrizo.util.xml.XMLData;

/**
 * Reads its settings from an "InwardAdapter" child element when one exists, otherwise from the
 * given element itself.
 */
public class InwardAdapterConfigProvider extends AdapterConfigProvider implements IInwardAdapterConfigProvider
{
   /**
    * Standard constructor
    */
   public InwardAdapterConfigProvider()
   {
   }


   /**
    * Takes all parameter from the XMLData
    */
   public InwardAdapterConfigProvider(XMLData inwardAdapterData)
   {
      super(inwardAdapterData);
   }


   /**
    * Shares the storage with the source and takes its current values as fallbacks.
    */
   public InwardAdapterConfigProvider(InwardAdapterConfigProvider provider)
   {
      super(provider);
   }

   /**
    * Creates new instance but sets attributes if they are not available
    * @param inwardAdapterData the config data source 
    * @param provider the attibutes of this provider are used if the are not available in inwardAdapterData
    */
   public InwardAdapterConfigProvider(XMLData inwardAdapterData,
                                      IInwardAdapterConfigProvider provider)
   {
      super(inwardAdapterData, provider);
   }


   /**
    * clones instance but with changed templates values
    * @see com.zalrizo.util.configprovider.IInwardAdapterConfigProvider#cloneAdapter()
    */
   public IInwardAdapterConfigProvider cloneAdapter()
   {
      // just copy this
      return new InwardAdapterConfigProvider(this);
   }

   /**
    * This is the child element that setDefaults looks up under the storage.
    */
   protected String getAdapterConfigElementName() {
	   return "InwardAdapter";
   }

}
// End of InwardAdapterConfigProvider class definition
