package com.zalrizo.report.traffic.xml;

import com.zalrizo.report.RPTBadResourceException;
import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.traffic.IRPTEventToStringConverter;
import com.zalrizo.report.traffic.RPTEventToStringConverterRegistry;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

import org.w3c.dom.Element;

/**
 * Extension of RPTEventToStringConverterRegistry. Allows loading and saving
 * to/from XML.
 *
 * <p><h3>XML format for EventToStringConverters</h3>
 * Example of XML file specifying converters:
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;!DOCTYPE ConverterList SYSTEM "dtd/alertconverters.dtd"&gt;
 * &lt;ConverterList&gt;
 *   &lt;Converter converterClass="converter.class.Name" converterId="someId"/&gt;
 * &lt;/ConverterList&gt;
 * </pre>
 */
public class RPTXmlEventToStringConverterRegistry extends
    RPTEventToStringConverterRegistry
{
  /**
   * "ConverterList" tag.
   */
  private static final String TAG_CONVERTER_LIST = "ConverterList";

  /**
   * "Converter" tag.
   */
  private static final String TAG_CONVERTER = "Converter";

  /**
   * Name of class implementing a specific converter.<br>
   * Type: String.
   */
  private static final String ATTRIBUTE_CONVERTER_CLASS = "converterClass";

  /**
   * Identifier of the converter.<br>
   * Type: String.
   */
  private static final String ATTRIBUTE_CONVERTER_ID = "converterId";

  /**
   * A file name or a resource name
   * of the last loaded converter list, null if none.
   */
  private String resourceName;

  /**
   * Creates empty converter list.
   */
  public RPTXmlEventToStringConverterRegistry()
  {
    // Nothing is loaded, and resourceName stays null, so save() with no argument does nothing.
    super();
  }

  /**
   * Creates converter list initialized with the list
   * specified in given resource.
   * @param resource name of resource
   * @see #load(String)
   * @throws RPTConfigurationException
   * @throws RPTBadResourceException
   */
  public RPTXmlEventToStringConverterRegistry(String resource)
    throws RPTConfigurationException, RPTBadResourceException
  {
    super();
    // The resource name is recorded only after loading succeeds.
    load(resource);
  }

  /**
   * Creates converter list initialized with the list
   * specified in given XML data.
   * @param xmlData data containing list to be loaded
   * @see #load(XMLData)
   * @throws RPTConfigurationException
   */
  public RPTXmlEventToStringConverterRegistry(XMLData xmlData)
    throws RPTConfigurationException
  {
    super();
    load(xmlData);
  }


  /**
   * Creates converter list which copies converters
   * from another converter list.
   * @param list existing converter list
   * @see RPTEventToStringConverterRegistry#RPTEventToStringConverterRegistry(RPTEventToStringConverterRegistry)
   */
  public RPTXmlEventToStringConverterRegistry(RPTEventToStringConverterRegistry list)
  {
    super(list);
  }

  /**
   * Converts registry to XML.
   * @param registry registry to convert
   * @return XML data
   * <p>Format has been described in class documentation.
   */
  public static XMLData toXML(RPTEventToStringConverterRegistry registry)
  {
    XMLData xmlData = new XMLData();
    Element root = xmlData.createNewElement(TAG_CONVERTER_LIST);
    xmlData.setDocumentRoot(root);
    // Each registered id is written with the class name of its converter; load rebuilds it through
    // a constructor taking one Object, so only classes with such a constructor round-trip.
    Object[] ids = registry.getRegisteredIds();
    for (int i = 0; i < ids.length; i++)
    {
      Element converterElement = xmlData.createNewElement(TAG_CONVERTER);
      XMLData.setAttributeValueImpl(converterElement, ATTRIBUTE_CONVERTER_CLASS,
                                    registry.getConverter(ids[i]).getClass().getName());
      XMLData.setAttributeValueImpl(converterElement, ATTRIBUTE_CONVERTER_ID,
                                    ids[i].toString());
      root.appendChild(converterElement);
    }
    return xmlData;
  }
  
  /**
   * Creates converter list from XML data.
   * @param xmlData XML data to load from
   * @return created converter list
   * @throws RPTConfigurationException
   */
  public static RPTEventToStringConverterRegistry fromXML(XMLData xmlData)
  throws RPTConfigurationException
  {
    RPTXmlEventToStringConverterRegistry list = new RPTXmlEventToStringConverterRegistry();
    list.load(xmlData);
    return list;
  }

  /**
   * Load converter list from resources.
   * @param resource resource name of file with converter list
   * @see RPTXmlUtilityFunctions#createXmlDataFromResource(String)
   * @see #load(XMLData)
   * @throws RPTConfigurationException
   * @throws RPTBadResourceException
   */
  public void load(String resource) throws RPTConfigurationException, RPTBadResourceException
  {
    load(RPTXmlUtilityFunctions.createXmlDataFromResource(resource));
    // Set after loading, so a failed load keeps the previous name.
    resourceName = resource;
  }

  /**
   * Load converter list from XML data.
   * @param xmlData XML data to load from
   * @throws RPTConfigurationException
   */
  public void load(XMLData xmlData) throws RPTConfigurationException
  {
    XMLData converterListData = xmlData.getDocumentPart(TAG_CONVERTER_LIST);
    // A missing ConverterList element loads nothing and raises no error.
    if (converterListData != null)
    {
      ISizedIterator converters = converterListData.getDocumentPartsByTagName(TAG_CONVERTER);
      if (converters.size() > 0)
      {
        while (converters.hasNext())
        {
          XMLData converterData = (XMLData) converters.next();
          String converterId = converterData.getAttributeStringValue(ATTRIBUTE_CONVERTER_ID, null);
          if (converterId == null)
          {
            // A converter without an id stops the load; converters registered before it stay
            // registered.
            throw new RPTConfigurationException(new XMLException(ATTRIBUTE_CONVERTER_ID, TAG_CONVERTER));
          }
          try
          {
            // The class is loaded by name and built with its one-argument Object constructor,
            // given the id; any failure, including a missing class attribute or a class that is
            // not a converter, becomes a configuration exception.
            registerConverter((IRPTEventToStringConverter) Class.forName(
                converterData.getAttributeStringValue(ATTRIBUTE_CONVERTER_CLASS))
                .getConstructor(new Class[] {Object.class}).newInstance(new Object[] {converterId}));
          }
          catch (Exception e)
          {
            throw new RPTConfigurationException(e);
          }
        }
      }
    }
  }

  /**
   * Saves the list to the specified file.
   * @param resource resource name of existing file to be saved into.
   * @see XMLData#save(String)
   */
  public void save(String resource)
  {
    // The whole current registry is serialized, replacing the file contents.
    toXML(this).save(resource);
  }

  /**
   * Saves the list to the file from which it was last loaded.
   * Call of this method <b>does not</b> effect if the list
   * was not loaded from file.
   * @see XMLData#save(String)
   */
  public void save()
  {
    // Does nothing unless a resource was loaded by name.
    if (resourceName != null)
    {
      save(resourceName);
    }
  }

}
