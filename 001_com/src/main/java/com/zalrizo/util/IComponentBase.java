package com.zalrizo.util;

import com.zalrizo.util.xml.XMLData;

/**
 * Interface for base level component manipulation.
 */
public interface IComponentBase {
   /**
    * Returns component type
    * @return  component type
    */
   String getComponentType();

   /**
    * Returns component name
    * @return  component name
    */
   String getComponentName();

   /**
    * Change component properties
    * @param empower       access profile
    * @param properties    changing properties
    */
   void setComponentProperties(UserTicket empower, XMLData properties);
}
