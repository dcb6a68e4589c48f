/*
 * Builds one IDaemonTask that forwards start and stop to several tasks declared in XML, either
 * inline or in a config loaded from a resource. fillWithTasks walks the config depth-first: each
 * Component element becomes a constructed task and each ComponentList is descended into, so the
 * tasks keep document order. The list is trimmed and handed to a Multicaster with a logging policy
 * registered for start and stop.
 */
package com.zalrizo.net.broker.daemon;

import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.reflect.ConstructionUtilities;
import com.zalrizo.util.reflect.proxy.LoggingMulticasterPolicy;
import com.zalrizo.util.reflect.proxy.Multicaster;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Collection;

public class MultipleTasks {
  static final String ELEM_COMPONENT = "Component";
  static final String ELEM_COMPONENT_LIST = "ComponentList";
  static final String ATTR_RESOURCE = "resource";
  
  public static IDaemonTask uniteExternal(XMLData config) throws BadConfigFileException, ResourceLoaderException {
    // The resource attribute names what ResourceLoader loads; its bytes are parsed as XML and then
    // treated like an inline config.
    String alias = config.getAttributeStringValue(ATTR_RESOURCE);
    byte[] binary = ResourceLoader.load(alias);
    XMLData c = XMLData.valueOf(UtilityFunctions.bytesToString(binary));
    return uniteEmbedded(c);
  }
  
  public static IDaemonTask uniteEmbedded(XMLData config) throws BadConfigFileException {
    return Multicaster.newInstance(
        IDaemonTask.class,
        new LoggingMulticasterPolicy(IDaemonTask.class)
           .add("start", "stop", true),
        trimToSize(
            fillWithTasks(config, new ArrayList<IDaemonTask>())
        )
     );
  }
  
  /*package*/ static <C extends Collection<? super IDaemonTask>> C fillWithTasks(XMLData config, C container)
  throws BadConfigFileException
  {
    for (XMLData child : config.getChildElementsAsArrayList()) {
      // Each child gets its parent as default data before it is constructed or recursed into.
      child.setDefaultData(config);
      String name = child.getName();
      if (ELEM_COMPONENT.equals(name)) {
        container.add(ConstructionUtilities.newInstance(IDaemonTask.class, child));
      } else if (ELEM_COMPONENT_LIST.equals(name)) {
        fillWithTasks(child, container);
      }
    }
    return container;
  }
  
  /*package*/ static <C extends ArrayList<?>> C trimToSize(C container) {
    container.trimToSize();
    return container;
  }
}
