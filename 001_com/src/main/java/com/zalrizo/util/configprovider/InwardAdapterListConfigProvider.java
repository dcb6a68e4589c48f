package com.zalrizo.util.configprovider;

import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The list always holds at least one provider. When no InwardAdapterList element exists, a single
 * default provider is used.
 */
public class InwardAdapterListConfigProvider implements IInwardAdapterListConfigProvider
{
   /**
    * Standard constructor
    */
   public InwardAdapterListConfigProvider()
   {
      inwardAdapterProviders_.add(new InwardAdapterConfigProvider());
   }


   /**
    * Takes all parameter from the XMLData
    */
   public InwardAdapterListConfigProvider(XMLData inwardAdapterListData)
   {
      // Throws if inwardAdapterListData is null.
      XMLData inwardAdapterList =
         inwardAdapterListData.getDocumentPart(new XMLDataPathElement("InwardAdapterList"));
      if (inwardAdapterList != null)
      {
         ISizedIterator i = inwardAdapterList.getChildElements();
         while (i.hasNext())
         {
            inwardAdapterProviders_.add(new InwardAdapterConfigProvider((XMLData)i.next()));
         }
      }
      else
      {
         inwardAdapterProviders_.add(new InwardAdapterConfigProvider());
      }
   }


   /**
    * Creates new instance but sets attributes if they are not available
    * @param inwardAdapterListData the config data source 
    * @param defaultProvider the attibutes of defaultProvider are used if the are not available in inwardAdapterListData
    * @see InwardAdapterConfigProvider#InwardAdapterConfigProvider(XMLData, IInwardAdapterConfigProvider)
    */
   public InwardAdapterListConfigProvider(XMLData inwardAdapterListData,
                                          IInwardAdapterConfigProvider defaultProvider)
   {
      XMLData inwardAdapterList =
         inwardAdapterListData.getDocumentPart(new XMLDataPathElement("InwardAdapterList"));
      if (inwardAdapterList != null)
      {
         ISizedIterator i = inwardAdapterList.getChildElements();
         while (i.hasNext())
         {
            // Each child gets the same defaultProvider instance for its missing attributes.
            inwardAdapterProviders_.add(new InwardAdapterConfigProvider((XMLData)i.next(), defaultProvider));
         }
      }
      else
      {
         // The caller's instance is stored itself, not a copy, so later changes to it are visible
         // through this list.
         inwardAdapterProviders_.add(defaultProvider);
      }
   }
   
   
   /**
    * Create new instance wit only one Inward Adapter for copying all its configurations
    * @param defaultProvider the attributes of defaultProvider are used if the are not available in inwardAdapterListData
    * @see InwardAdapterConfigProvider#InwardAdapterConfigProvider(XMLData, IInwardAdapterConfigProvider)
    */
   public InwardAdapterListConfigProvider(IInwardAdapterConfigProvider defaultProvider)
   {
      // Stores the given instance without copying it. A null provider would be stored as is.
      inwardAdapterProviders_.add(defaultProvider);
   }

   /**
    * @see com.zalrizo.util.configprovider.IInwardAdapterListConfigProvider#iterator()
    */
   public Iterator  iterator()
   {
      return inwardAdapterProviders_.iterator();
   }


   public String toString()
   {
      return inwardAdapterProviders_.toString();
   }

   protected List inwardAdapterProviders_ = new LinkedList();
}
// End of InwardAdapterListConfigProvider class definition
