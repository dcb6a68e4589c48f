package com.zalrizo.util.configprovider;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

/**
 * Base class for adapter configurations
 */
public class AdapterConfigProvider implements IAdapterConfigProvider
{
   /**
    * Standard constructor
    */
   public AdapterConfigProvider()
   {
      // Defaults come from the global object-middleware element. Without it, kind uses the system
      // default, and the threshold stays at -1.
      XMLData objMW = GlobalSystem.getObjectMiddleware();
      if (objMW != null) {
    	  name_ = objMW.getAttributeStringValue("name", null);
    	  kind_ = objMW.getAttributeStringValue("kind", GlobalSystem.getDefaultObjectMiddleware());
    	  startCompressionThreshold_ = objMW.getAttributeIntValue(
    			  "startCompressingThreshold", startCompressionThreshold_);
      } else {
    	  name_ = null;
    	  kind_ = GlobalSystem.getDefaultObjectMiddleware();
      }
   }


   /**
    * Takes all parameter from the XMLData
    */
   public AdapterConfigProvider(XMLData inwardAdapterData)
   {
      // Middleware defaults are applied first, then overridden by the data, with this instance's
      // own values as the fallbacks.
      this();
      storage_ = inwardAdapterData;

      setDefaults(this);
   }


   /**
    * Creates new instance with same underlying storage as provider
    * @param provider the provider used as source for the constructor
    */
   public AdapterConfigProvider(AdapterConfigProvider provider)
   {
      this();
      storage_ = provider.storage_;

      setDefaults(provider);
   }


   /**
    * Creates new instance but sets attributes if they are not available
    * @param inwardAdapterData the config data source 
    * @param provider the attibutes of this provider are used if the are not available in inwardAdapterData
    */
   public AdapterConfigProvider(XMLData inwardAdapterData,
                                IAdapterConfigProvider    provider)
   {
      // This constructor skips the middleware defaults, so every value comes from the data or from
      // the provider. The provider must not be null.
      storage_ = inwardAdapterData;
      setDefaults(provider);
   }


   /**
    * Sets the defaults from provider if they are not available in storage_
    * @see IAdapterConfigProvider#setDefaults(IAdapterConfigProvider )
    */
   public void setDefaults(IAdapterConfigProvider provider)
   {
	  XMLData xmld = null;
	  // Looks for the subclass-specific child element. If it is absent, the attributes are read
	  // from the storage root itself.
	  if (storage_ != null) {
		  xmld = storage_.getDocumentPart(getAdapterConfigElementName(), false);
		  if (xmld == null) {
			  xmld = storage_;
		  }
	  }
      if (xmld != null)
      {
         kind_ = xmld.getAttributeStringValue("kind", provider.getAdapterKind());
         name_ = xmld.getAttributeStringValue("name", provider.getAdapterName());
         startCompressionThreshold_ = xmld.getAttributeIntegerValue(
                 "startCompressingThreshold", provider.getStartCompressionThreshold());
      }
      else
      {
         // When there is no storage, the threshold is left unchanged rather than taken from the
         // provider.
         kind_ = provider.getAdapterKind();
         name_ = provider.getAdapterName();
      }
   }

   public void setAdapterKind(String kind)
   {
      kind_ = kind;
   }

   public void setAdapterName(String name)
   {
      name_ = name;
   }
   
   public void setStartCompressionThreshold(int threshold) {
       startCompressionThreshold_ = threshold;  
   }

   public String getAdapterKind()
   {
      return kind_;
   }

   public String getAdapterName()
   {
      return name_;
   }
   
   public int getStartCompressionThreshold() {
       return startCompressionThreshold_;
   }

   public String toString()
   {
      StringBuffer buf = new StringBuffer();

      buf.append("Kind: ");
      buf.append(kind_);
      buf.append(" Name: ");
      buf.append(name_);

      return buf.toString();
   }

   protected String getAdapterConfigElementName() {
	   return "";
   }

   protected XMLData   storage_;

   protected String kind_;

   protected String name_;
   
   /**
    * -1 is the threshold when no configuration supplies one.
    */
   protected int startCompressionThreshold_ = -1;
}
// End of AdapterConfigProvider class definition
