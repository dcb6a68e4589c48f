/*
 * Converts a value-set group filter to and from a string: the XML base from the superclass carries
 * the filter's values as one array attribute, and reading it back builds a new filter from that
 * array.
 */
package com.zalrizo.report.tree.xml;

import com.zalrizo.report.tree.IRPTGroupFilter;
import com.zalrizo.report.tree.RPTGroupFilterConversionException;
import com.zalrizo.report.tree.RPTValueSetGroupFilter;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.xml.XMLData;

/**
 * Serializes/Deserializes a value set group filter
 */
public class RPTXmlValueSetGroupFilterConverter extends RPTXmlAbstractGroupFilterConverter {

   private static final String valuesAttribute = "values";
	
   public Class getGroupFilterClass() {
      return RPTValueSetGroupFilter.class;
   }
   
   public String getGroupFilterTypeString() {
      return "Set";
   }
   
   /**
    * Any other filter type is rejected with IllegalArgumentException rather than the declared
    * conversion exception.
    */
   public String convertFilterToString(IRPTGroupFilter filter) throws RPTGroupFilterConversionException {
      if (!(filter instanceof RPTValueSetGroupFilter))
         throw new IllegalArgumentException("Filter is not an instance of " + RPTValueSetGroupFilter.class);
      XMLData filterData = createXmlFilterBase();
      filterData.setAttributeValue(valuesAttribute, ((RPTValueSetGroupFilter) filter).getValues());
      return filterData.stringValue(false);
   }
   
   public IRPTGroupFilter convertStringToFilter(String filterStr) throws RPTGroupFilterConversionException {
      XMLData filterData = convertFilterStringToXml(filterStr);
      // A missing values attribute yields an empty array, so the result is a filter with no
      // values.
      String[] values = filterData.getAttributeArrayValue(valuesAttribute, EmptyArrays.STRING_ARRAY);
      return new RPTValueSetGroupFilter(values);
   }
}
