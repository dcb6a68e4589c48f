/*
 * Extends the protocol's primitive field instruction with a report field type and a report field
 * id. Both are set either from the rptType and rptId attributes of an XML element, or from
 * constructor arguments given with the usual name, optional numeric id, type and operator or
 * codec. toXMLData writes both values back as the same attributes, so an instruction read from XML
 * can be written out again.
 */
package com.zalrizo.report.fast;

import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.operator.Operator;
import com.zalrizo.protocol.fast.operator.OperatorCodec;
import com.zalrizo.protocol.fast.type.Type;
import com.zalrizo.util.xml.XMLData;

public class RPTPrimitiveFieldInstruction extends PrimitiveFieldInstruction
{
   protected final Object rptId_;
   protected final int rptType_;

   protected static final String ATTR_RPT_TYPE = "rptType";
   protected static final String ATTR_RPT_ID = "rptId";

   /**
    * Reads the report id as a string, so after a round trip through toXMLData any id object comes
    * back as its toString text.
    */
   protected RPTPrimitiveFieldInstruction(XMLData rpnFsiData)
   {
      super (rpnFsiData);
      rptType_ = rpnFsiData.getAttributeIntValue(ATTR_RPT_TYPE);
      rptId_ = rpnFsiData.getAttributeStringValue(ATTR_RPT_ID);
   }

   public RPTPrimitiveFieldInstruction(String name, Object rptId, int rptType, Type type, Operator operator)
   {
      super (name, type, operator);
      rptType_ = rptType;
      rptId_ = rptId;
   }

   public RPTPrimitiveFieldInstruction(String name, int id, Object rptId, int rptType, Type type, Operator operator)
   {
      super (name, id, type, operator);
      rptType_ = rptType;
      rptId_ = rptId;
   }

   public RPTPrimitiveFieldInstruction(String name, Object rptId, int rptType, Type type, OperatorCodec codec)
   {
      super (name, type, codec);
      rptType_ = rptType;
      rptId_ = rptId;
   }

   public RPTPrimitiveFieldInstruction(String name, int id, Object rptId, int rptType, Type type, OperatorCodec codec)
   {
      super (name, id, type, codec);
      rptType_ = rptType;
      rptId_ = rptId;
   }

   public final int getRptType()
   {
      return rptType_;
   }

   public final Object getRptId()
   {
      return rptId_;
   }

   @Override
   public XMLData toXMLData(XMLData parent)
   {
      XMLData result = super.toXMLData(parent);
      result.setAttributeValue(ATTR_RPT_TYPE, getRptType());
      // Requires a non-null report id, because toString is called on it.
      result.setAttributeValue(ATTR_RPT_ID, getRptId().toString());
      return result;
   }

}
