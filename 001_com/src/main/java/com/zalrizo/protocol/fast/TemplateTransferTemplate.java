/*
 * Defines the fixed template that carries other templates: a single field named Data, tagged 0,
 * holding a unicode string under the copy operator, whose text is the XML form of a template.
 */
package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.operator.Operator;
import com.zalrizo.protocol.fast.type.Type;
import com.zalrizo.util.xml.XMLData;

public final class TemplateTransferTemplate extends FastMessageTemplate
{
    private static final long serialVersionUID = 1L;

    public static final String TEMPLATE_DATA_TRANSFER = "TemplateDataTransfer";
    public static final String FIELD_DATA = "Data";

    public static final int MSG_ID_TEMPLATE_TRANSFER = 0;
    public static final int APPLICATION_TAG_DATA = 0;

    public TemplateTransferTemplate()
    {
        super(TEMPLATE_DATA_TRANSFER, createInstructions());
    }

    public FastMessageTemplate getTemplate(IFastMessage message)
    {
        // Reads the string at index 0, which is the only field this template declares, parses it
        // as XML and builds the template it describes.
        return FastMessageTemplate.valueOf(XMLData.valueOf(message.getStringValueAt(APPLICATION_TAG_DATA)));
    }

    private static PrimitiveFieldInstruction[] createInstructions()
    {
        return new PrimitiveFieldInstruction[] { new PrimitiveFieldInstruction(FIELD_DATA, APPLICATION_TAG_DATA,
                Type.UNICODE, Operator.COPY) };
    }
}
