/*
 * Turns an RPTTrafficElementSpec into an XML string and back: a ReportElement root holds type and
 * maxHistoryLength attributes and an optional Converter child with an id and a ParameterList of
 * name/value Parameter elements. Writing builds a DOM through XMLData and looks up the type name
 * in RPTElementTypeRegistry by spec class. Reading checks that the root and its type attribute are
 * present, but it always builds an RPTTrafficElementSpec whatever the type value says. Parameters
 * are written only when a converter identifier is set, so a spec with a null identifier loses its
 * parameters on a round trip.
 */
package com.zalrizo.report.traffic.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.RPTElementTypeRegistry;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.specconverters.xml.RPTXmlCannotConvertSpecException;
import com.zalrizo.report.traffic.IRPTEventToStringConverterParameters;
import com.zalrizo.report.traffic.RPTEventToStringConverterParameters;
import com.zalrizo.report.traffic.RPTTrafficElementSpec;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Implementation of IRPTElementSpecToStringConverter for RPTTrafficElementSpec.
 * @see com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter
 * @see com.zalrizo.report.traffic.RPTTrafficElementSpec
 * <p><h3>XML format for RPTTrafficElementSpec</h3>
 * <p>Example: <PRE>
 * &lt;ReportElement type="rvEvents" maxHistoryLength="100"&gt;
 *   &lt;Converter id="UIDConverter"&gt;
 *     &lt;ParameterList&gt;
 *       &lt;Parameter name="Format" value="yyyy-MM-dd HH:mm:ss.S"/&gt;
 *       &lt;Parameter name="Message for changed record" value="Record updated {0}"/&gt;
 *     &lt;/ParameterList&gt;
 *   &lt;/Converter&gt;
 * &lt;/ReportElement&gt;</PRE></p>
 * <p>ParameterList element may be optional if there are no parameters for converter</p>
 */
public class RPTTrafficElementSpecToStringConverter implements IRPTElementSpecToStringConverter
{
  /**
   * Name of the tag to represent the element specification.
   * Type: <b>String</b>.
   */
  public static final String ELEMENT_SPEC_TAG = "ReportElement";
  
  /**
   * Type of the element. Type: <b>String</b>.
   */
  private static final String ATTRIBUTE_TYPE = "type";
  
  /**
   * Maximum length of history for specification. Type: <b>int</b>.
   */
  private static final String ATTRIBUTE_MAX_HISTORY_LENGTH = "maxHistoryLength";
  
  /**
   * Tag for converter specification. Type: <b>String</b>.
   */
  private static final String TAG_CONVERTER = "Converter";
  
  /**
   * Converter identifier. Type: <b>String</b>.
   */
  private static final String ATTRIBUTE_ID = "id";
  
  /**
   * Tag for converter parameters. Type: <b>String</b>.
   */
  private static final String TAG_PARAMETER_LIST = "ParameterList";
  
  /**
   * Tag for a single parameter. Type: <b>String</b>.
   */
  private static final String TAG_PARAMETER = "Parameter";
  
  /* (non-Javadoc)
   * @see com.zalrizo.report.specconverters
   * #IRPTElementSpecToStringConverter#getElementSpecClass()
   */
  @Override
  public Class getElementSpecClass()
  {
    return RPTTrafficElementSpec.class;
  }

  /* (non-Javadoc)
   * @see com.zalrizo.report.specconverters
   * #IRPTElementSpecToStringConverter#convertRPTElementSpecToString(com.zalrizo.report.IRPTElementSpec)
   */
  @Override
  public String convertRPTElementSpecToString(IRPTElementSpec spec)
      throws RPTCannotConvertSpecException
  {
    // A null spec fails here with a NullPointerException from spec.getClass(), not with
    // RPTCannotConvertSpecException.
    if (!(spec instanceof RPTTrafficElementSpec))
    {
      throw new RPTCannotConvertSpecException(new RPTBadClassException(RPTTrafficElementSpec.class.getName(), spec
          .getClass().getName()));
    }
    RPTTrafficElementSpec trafficSpec = (RPTTrafficElementSpec) spec;
    XMLData data = new XMLData();
    Element rootElement = data.createNewElement(ELEMENT_SPEC_TAG);
    data.setDocumentRoot(rootElement);
    // The type written is whatever the registry maps to the runtime class, so a subclass of
    // RPTTrafficElementSpec is written under its own registered type.
    XMLData.setAttributeValueImpl(rootElement, ATTRIBUTE_TYPE, RPTElementTypeRegistry.getInstance().getElementType(
        spec.getClass()));
    XMLData.setAttributeValueImpl(rootElement, ATTRIBUTE_MAX_HISTORY_LENGTH, String.valueOf(trafficSpec
        .getMaxHistoryLength()));
    // The Converter element, with its parameters, exists only when an identifier is set; the
    // reader then yields a null identifier and null parameters.
    if (trafficSpec.getConverterIdentifier() != null)
    {
      Element converterElement = data.createNewElement(TAG_CONVERTER);
      XMLData.setAttributeValueImpl(converterElement, ATTRIBUTE_ID, trafficSpec.getConverterIdentifier().toString());
      // The ParameterList is appended even when parameters is null or has no names, so a written
      // Converter always contains one.
      Element parameterListElement = data.createNewElement(TAG_PARAMETER_LIST);
      IRPTEventToStringConverterParameters parameters = trafficSpec.getParameters();
      if (parameters != null)
      {
        String parameterNames[] = parameters.getParameterNames();
        for (int i = 0; i < parameterNames.length; i++)
        {
          Element parameterElement = data.createNewElement(TAG_PARAMETER);
          XMLData.setAttributeValueImpl(parameterElement, "name", parameterNames[i]);
          // A null value gives a Parameter element with only a name attribute; when read back,
          // getAttributeStringValue with a null default returns that null again.
          if (parameters.getParameter(parameterNames[i]) != null)
          {
            XMLData.setAttributeValueImpl(parameterElement, "value", parameters.getParameter(parameterNames[i]));
          }
          parameterListElement.appendChild(parameterElement);
        }
      }
      converterElement.appendChild(parameterListElement);
      rootElement.appendChild(converterElement);
    }
    return data.stringValue(true, false);
  }

  /* (non-Javadoc)
   * @see com.zalrizo.report.specconverters
   * #IRPTElementSpecToStringConverter#convertStringToRPTElementSpec(java.lang.String)
   */
  @Override
  public IRPTElementSpec convertStringToRPTElementSpec(String specString) throws RPTCannotConvertSpecException
  {
    // A null or empty string skips to createStringIsNull at the end instead of reaching the
    // parser.
    if (specString != null && specString.length() > 0)
    {
      RPTEventToStringConverterParameters xmlParams = null;
      XMLData elementXML;
      try
      {
        elementXML = XMLData.valueOfWithException(specString);
      }
      catch (XMLBadDataException e)
      {
        // The original string is passed along with the parse error so the failure can be traced to
        // its input.
        throw RPTCannotConvertSpecException.createStringCannotBeConverted(specString, e);
      }
      XMLData xmlSpec = elementXML.getDocumentPart(ELEMENT_SPEC_TAG);
      if (xmlSpec == null)
      {
        throw new RPTXmlCannotConvertSpecException(ELEMENT_SPEC_TAG);
      }
      // Only the presence of the type attribute is checked; its value is not compared with the
      // registry.
      if (xmlSpec.getAttributeStringValue(ATTRIBUTE_TYPE, null) == null)
      {
        throw new RPTXmlCannotConvertSpecException(ATTRIBUTE_TYPE, ELEMENT_SPEC_TAG);
      }
      XMLData xmlConverter = xmlSpec.getDocumentPart(TAG_CONVERTER);
      // Falls back to 100 when the attribute is absent, the same length createDefaultSpec uses.
      int maxHistoryLength = xmlSpec.getAttributeIntValue(ATTRIBUTE_MAX_HISTORY_LENGTH, 100);
      String converterIdentifier = xmlConverter != null ? xmlConverter.getAttributeStringValue(ATTRIBUTE_ID, null)
          : null;
      XMLData xmlParameters = xmlConverter != null ? xmlConverter.getDocumentPart(TAG_PARAMETER_LIST) : null;
      ISizedIterator xmlParameterIter = xmlParameters != null ? xmlParameters.getDocumentPartsByTagName(TAG_PARAMETER)
          : null;
      // xmlParams stays null when there is no Converter, no ParameterList or no Parameter child,
      // so a written empty ParameterList reads back as null parameters rather than an empty
      // parameter object.
      if (xmlParameterIter != null && xmlParameterIter.size() > 0)
      {
        ArrayList parameterNames = new ArrayList();
        ArrayList parameterValues = new ArrayList();
        // i counts only named parameters, keeping names and values aligned by index; for three
        // Parameter elements whose second has no name, entries land at indexes 0 and 1 and both
        // lists hold two items.
        int i = 0;
        while (xmlParameterIter.hasNext())
        {
          XMLData parameterElement = (XMLData) xmlParameterIter.next();
          String parameterName = parameterElement.getAttributeStringValue("name", null);
          String parameterValue = parameterElement.getAttributeStringValue("value", null);
          // parameters without a name are skipped
          if (parameterName != null)
          {
            parameterNames.add(i, parameterName);
            parameterValues.add(i, parameterValue);
            i++;
          }
        }
        // If every Parameter lacks a name, both arrays are empty but xmlParams is still a non-null
        // object.
        xmlParams = new RPTEventToStringConverterParameters(UtilityFunctions.toStringArray(parameterNames.toArray()),
            UtilityFunctions.toStringArray(parameterValues.toArray()));
      }
      return new RPTTrafficElementSpec(maxHistoryLength, converterIdentifier, xmlParams);
    }
    throw RPTCannotConvertSpecException.createStringIsNull();
  }

  /* (non-Javadoc)
   * @see com.zalrizo.report.specconverters
   * #IRPTElementSpecToStringConverter#createDefaultSpec()
   */
  @Override
  public IRPTElementSpec createDefaultSpec()
  {
    // The converter identifier is null, so converting this default spec to a string writes no
    // Converter element.
    return new RPTTrafficElementSpec(100, null,
        new RPTEventToStringConverterParameters());
  }

}
