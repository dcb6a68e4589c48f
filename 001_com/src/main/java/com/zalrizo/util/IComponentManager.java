package com.zalrizo.util;

import com.zalrizo.util.xml.XMLData;

/**
 * Interface to manipulate components
 */
public interface IComponentManager {
   /**
    * register new service
    * @param empower          empower ticket
    * @param type component type
    * @param name component name
    * @param properties component properties
    */
   void registerComponent(UserTicket empower, String type, String name, XMLData properties);

   /**
    * unregister existing service
    * @param empower          empower ticket
    * @param type component type
    * @param name component name
    * @param properties component properties
    */
   void unregisterComponent(UserTicket empower, String type, String name, XMLData properties);

   /**
    * return service properties
    * @param empower          empower ticket
    * @param type component type
    * @param name component name
    * @return  component properties
    */
   XMLData getComponentProperties(UserTicket empower, String type, String name);

   /**
    * set service properties
    * @param empower          empower ticket
    * @param type component type
    * @param name component name
    * @param properties component properties
    */
   void setComponentProperties(UserTicket empower, String type, String name, XMLData properties);

   /**
    * return manager properties
    * @param empower          empower ticket
    * @return  manager properties
    */
   XMLData getProperties(UserTicket empower);

   /**
    * set manager properties
    * @param empower          empower ticket
    * @param properties manager properties
    */
   void setProperties(UserTicket empower, XMLData properties);
}
