/*
 * Converts an RPTParametrizedQuery to an XML string and back. When writing, it starts from the
 * base query XML built by RPTXmlStateQueryConverterUtils and stores the sliced flag as an
 * attribute. It then appends a ParametersList element with one Parameter child per name, holding
 * the name and the value text produced by DefaultValueConverter. Reading reverses this: the sliced
 * flag defaults to true, and every Parameter element is gathered into a new ParametersContainer.
 * The two static helpers are public, so other converters can reuse the same parameter layout.
 */
package com.zalrizo.report.external;

import com.zalrizo.report.queryconverters.RPTAbstractQueryConverter;
import com.zalrizo.report.queryconverters.RPTQueryConversionException;
import com.zalrizo.report.queryconverters.xml.RPTXmlStateQueryConverterUtils;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.util.DefaultValueConverter;
import com.zalrizo.util.IParametersContainer;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.ParametersContainer;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

/**
 * Converts RPTParametrizedQuery to and from xml-strings.
 */
public class RPTXmlParametrizedQueryConverter extends RPTAbstractQueryConverter<RPTParametrizedQuery>
   {
   /**
    * @return the class of query supported by this converter
    */
   public Class<RPTParametrizedQuery> getQueryClass()
      {
      return RPTParametrizedQuery.class;
      }

   /**
    * @return a unique query type to be used when referring to this query
    */
   public String getQueryTypeString()
      {
      // Taken from the query's own metadata, so the type this converter reports matches what
      // RPTParametrizedQuery declares.
      return RPTParametrizedQuery.getMetaData().getQueryTypeString();
      }

   /**
    * Converts the given query to xml-string
    * @return string containing xml-data of the query.
    * 
    * @throws RPTQueryConversionException
    */
   public String convertQueryToString(RPTParametrizedQuery query) throws RPTQueryConversionException
      {
      XMLData xmlData = RPTXmlStateQueryConverterUtils.createXmlQueryBase(query);
      // Stored so a round trip keeps the flag; when reading, a missing attribute counts as true.
      xmlData.setAttributeValue(ATTR_SLICED, query.isSlicedResultPreferred());      
      xmlData.addData(parametersToXml(query.getParameters()));
      return xmlData.stringValue(false);
      }

   /**
    * Converts xml-string data to query 
    * @return query created from args
    * 
    * @throws RPTQueryConversionException
    */
   public RPTParametrizedQuery convertStringToQuery(String stringData) throws RPTQueryConversionException
      {
      try
         {
         XMLData xmlData = RPTXmlStateQueryConverterUtils.convertStringQueryToXml(stringData);
         boolean slicedResultPreferred = xmlData.getAttributeBooleanValue(ATTR_SLICED, true);
         IParametersContainer parameters = xmlToParameters(xmlData);
         return new RPTParametrizedQuery(slicedResultPreferred, parameters);
         }
      catch (RPTCannotConvertSpecException e)
         {
         // The conversion failure is rethrown as an unchecked RuntimeException, not as the
         // declared RPTQueryConversionException.
         throw new RuntimeException(e);
         }
      }

   /**
    * Converts IParametersContainer to XMLData
    * @return XMLData created from args
    */
   public static XMLData parametersToXml(IParametersContainer parameters)
      {
      XMLData result = new XMLData();
      // ParametersList is the root; each parameter below becomes its own child element under it.
      result.setDocumentRoot(result.createNewElement(ELEMENT_PARAMETERS_LIST));
      
      String[] parameterNames = parameters.getAllParameterNames();
      // Names are written in the order getAllParameterNames returns them, and reading rebuilds
      // them in the order it finds the elements.
      for (String name:parameterNames)
         {
         XMLData xmlParameter = new XMLData ();
         Value value = parameters.getParameterValue(name);
         xmlParameter.setDocumentRoot(result.createNewElement(ELEMENT_PARAMETER));
         xmlParameter.setAttributeValue(ATTR_PARAMETER_NAME, name);
         // The value text comes from the shared converter, and xmlToParameters turns it back with
         // stringToValue.
         xmlParameter.setAttributeValue(ATTR_PARAMETER_VALUE, valueConverter.valueToString(value));
         result.addData(xmlParameter);
         }
      
      return result;      
      }

   /**
    * Converts XMLData to IParametersContainer
    * @return IParametersContainer created from args
    * @throws RPTCannotConvertSpecException
    */
   public static IParametersContainer xmlToParameters(XMLData xmlData) throws RPTCannotConvertSpecException
      {
      ISizedIterator iteratorOfParameters = xmlData.getDocumentPartsByTagName(ELEMENT_PARAMETER);
      // The count is taken first so both arrays are sized once and filled by index. For example,
      // elements for a=1 and b=2 give names {a, b} and values {1, 2}.
      int size = iteratorOfParameters.size();
      String[] names = new String[size];
      Value[] values = new Value[size];
      for (int i = 0; i < size; i++)
         {
         XMLData xPar = (XMLData)iteratorOfParameters.next();
         // A missing value attribute yields null, which is handed to stringToValue as it is; the
         // name is read with no default.
         String value = xPar.getAttributeStringValue(ATTR_PARAMETER_VALUE, null);
         names[i] = xPar.getAttributeStringValue(ATTR_PARAMETER_NAME);
         values[i] = (Value) valueConverter.stringToValue(value);
         }
      return new ParametersContainer(names, values);
      }
   
   private final static String ATTR_SLICED = "sliced";

   protected static final String ELEMENT_PARAMETERS_LIST = "ParametersList";
   protected static final String ELEMENT_PARAMETER = "Parameter";
   protected static final String ATTR_PARAMETER_NAME = "name";
   protected static final String ATTR_PARAMETER_VALUE = "value";
   
   /**
    * One converter instance shared by both static helpers.
    */
   private static final DefaultValueConverter valueConverter = new DefaultValueConverter();
   }
