package com.zalrizo.util.configprovider;

import com.zalrizo.util.xml.XMLData;

/**
 * Reads its settings from an "OutwardAdapter" child element. The remote reference is read from the
 * root storage's "reference" attribute.
 */
public class OutwardAdapterConfigProvider extends AdapterConfigProvider 
	implements IOutwardAdapterConfigProvider
{
   /**
    * Standard constructor
    */
   public OutwardAdapterConfigProvider()
   {
   }


   /**
    * Creates new instance with same underlying storage as provider
    * @param provider the provider used as source for the constructor
    */
   public OutwardAdapterConfigProvider(OutwardAdapterConfigProvider provider)
   {
      super(provider);
   }


   /**
    * Takes all parameter from the XMLData
    */
   public OutwardAdapterConfigProvider(XMLData outwardAdapterData)
   {
      super(outwardAdapterData);
   }


   /**
    * Creates new instance but sets attributes if they are not available
    * @param outwardAdapterData the config data source 
    * @param provider the attibutes of this provider are used if the are not available in outwardAdapterData
    */
   public OutwardAdapterConfigProvider(XMLData outwardAdapterData,
                                       IOutwardAdapterConfigProvider provider)
   {
      super(outwardAdapterData, provider);
   }


   /**
    * clones instance but with changed templates values
    * @see IOutwardAdapterConfigProvider#cloneAdapter()
    */
   public IOutwardAdapterConfigProvider cloneAdapter()
   {
      // just copy this
      return new OutwardAdapterConfigProvider(this);
   }
   
   /**
    * sets the values only if specific attributes are not available
    * @param provider if defaults are not set in storage_ values from provider are used
    * @see com.zalrizo.util.configprovider.AdapterConfigProvider#setDefaults(com.zalrizo.util.configprovider.IAdapterConfigProvider)
    */
   public void setDefaults(IAdapterConfigProvider provider)
   {
      super.setDefaults(provider);
      
      // Only outward providers can supply a fallback reference. Any other kind of provider yields
      // null.
      String reference = (provider instanceof IOutwardAdapterConfigProvider)?(((IOutwardAdapterConfigProvider)provider).getRemoteReference()):null;
      
      // Unlike the other attributes, reference is read from the storage root, not from the
      // OutwardAdapter child element.
      reference_ = (storage_!= null)? storage_.getAttributeStringValue("reference", reference): reference;
   }


   public void setRemoteReference(String ref)
   {
      reference_ = ref;
   }


   public String getRemoteReference()
   {
      return reference_;
   }
   
   /**
    * @return returns the properties that this adapter is configured with
    */
   public XMLData  getProperties()
   {
      // Returns the shared storage object, not a copy.
      return storage_;
   }

   protected String getAdapterConfigElementName() {
	   return "OutwardAdapter";
   }

   protected String reference_ = null;
}
// End of OutwardAdapterConfigProvider class definition
