/*
 * Describes the reply message for a successful blocking call: a template with an unsigned
 * RequestID field, plus whatever fields the result serializer adds. On the receiving side it reads
 * the request ID and decodes results; on the sending side it builds reply messages. One cached tag
 * tells the RequestID apart from the result fields.
 */
package com.zalrizo.protocol.fast.service.sync;

import com.zalrizo.protocol.fast.DefaultFastMessage;
import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.IFastSessionHandleAware;
import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.service.FastServiceMessageTemplateTagProvider;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceInterfaceVisitor;

public class FastServiceSyncSuccessMessageTemplate {

    private final FastMessageTemplate template;

    /**
     * Tag of the RequestID field, looked up once so that each scan of a message compares integers.
     */
    private final int requestIdTag;

    public FastServiceSyncSuccessMessageTemplate() {
        this("Result");
    }

    public FastServiceSyncSuccessMessageTemplate(String templateName) {
        template = new FastMessageTemplate(templateName, new PrimitiveFieldInstruction("RequestID", FastFieldType.UNSIGNED));

        requestIdTag = template.getFieldByName("RequestID").getTag();
    }

    public FastMessageTemplate getTemplate() {
        return template;
    }

    public void initializeSerializers(IFastServiceSyncMethodInfoProvider methodInfoProvider) {
        // Result serializers get their tags from this template, so the result fields and RequestID
        // share one template.
        methodInfoProvider.initializeSerializers(new FastServiceMessageTemplateTagProvider(template));
    }

    public long getRequestId(IFastMessage message) {
        int valueCount = message.getValueCount();

        // Linear scan that returns the first RequestID value; a message without one yields -1.
        for (int i = 0; i < valueCount; i++) {
            if (message.getFieldTagAt(i) == requestIdTag) {
                return message.getNumericLongValueAt(i);
            }
        }

        return -1L;
    }

    public Object getResult(IFastSessionHandle sessionHandle, IFastMessage message, IFastServiceParameterSerializer serializer) {
        // The serializer is shared by every call of a method and keeps state between prepare and
        // deserialize, so the lock stops concurrent replies from interleaving.
        synchronized(serializer) {
            IFastSessionHandleAware.Utils.inject(sessionHandle, serializer);
            serializer.prepare();

            int valueCount = message.getValueCount();

            for (int i = 0; i < valueCount; i++) {
                int tag = message.getFieldTagAt(i);
                
                // RequestID is skipped, so the serializer sees only the result fields, in message
                // order.
                if (tag != requestIdTag) {
                    serializer.processTag(message, i, tag);
                }
            } 

            return serializer.deserialize();
        }
    }

    public <V> DefaultFastMessage createMessage(IFastSessionHandle sessionHandle, long requestID, IFastServiceParameterSerializer<V> serializer, V value) {
        DefaultFastMessage message = new DefaultFastMessage(template);
        message.setNumericValueByFieldTag(requestIdTag, requestID);

        // A null value produces a message that carries only the RequestID.
        if (value != null) {
            synchronized(serializer) {
                IFastSessionHandleAware.Utils.inject(sessionHandle, serializer);
                serializer.serialize(message, value);
            }
        }

        return message;
    }

    public void accept(IFastServiceInterfaceVisitor visitor) {
        visitor.visitTemplate(template);
    }
}
