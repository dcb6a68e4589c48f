/*
 * Defines the FAST template for error replies and both encodes and decodes them. The template
 * starts with an unsigned RequestID field, and the exception serializer takes its tags from a
 * provider built over that template. createMessage writes the id and the throwable into a new
 * message. getException reverses this, routing the RequestID field itself and every other field to
 * the serializer.
 */
package com.zalrizo.protocol.fast.service.sync;

import com.zalrizo.protocol.fast.DefaultFastMessage;
import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.service.FastServiceMessageTemplateTagProvider;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceInterfaceVisitor;
import com.zalrizo.util.Pair;

public class FastServiceSyncExceptionMessageTemplate {
    private final FastMessageTemplate template;
    private final IFastServiceParameterSerializer<Throwable> exceptionSerializer;
    private final int requestIdTag;

    public FastServiceSyncExceptionMessageTemplate(IFastServiceParameterSerializer<Throwable> exceptionSerializer) {
        this("Exception", exceptionSerializer);
    }

    public FastServiceSyncExceptionMessageTemplate(String name, IFastServiceParameterSerializer<Throwable> exceptionSerializer) {
        template = new FastMessageTemplate(name,
                new PrimitiveFieldInstruction("RequestID", FastFieldType.UNSIGNED));
        this.exceptionSerializer = exceptionSerializer;
        FastServiceMessageTemplateTagProvider tagProvider = new FastServiceMessageTemplateTagProvider(template);
        // The exception serializer is initialized against this template before the RequestID tag
        // is read, so its field tags are fixed when construction ends.
        this.exceptionSerializer.initialize(Throwable.class, tagProvider);
        requestIdTag = template.getFieldByName("RequestID").getTag();
    }

    public FastMessageTemplate getTemplate() {
        return template;
    }

    public DefaultFastMessage createMessage(long requestId, Throwable throwable) {
        DefaultFastMessage message = new DefaultFastMessage(template);
        message.setNumericValueByFieldTag(requestIdTag, requestId);
        exceptionSerializer.serialize(message, throwable);
        return message;
    }

    /**
     * The serializer keeps decoding state between prepare and deserialize, so the whole sequence
     * runs under its lock. Without the lock, two threads decoding at once on the same template
     * would mix their fields.
     */
    public Pair<Long, Throwable> getException(IFastMessage message) {
        // Long.MIN_VALUE stays as the id when the message has no RequestID field.
        long requestId = Long.MIN_VALUE;
        Throwable exception = null;
        synchronized (exceptionSerializer) {
            exceptionSerializer.prepare();
            for (int i = 0, len = message.getValueCount(); i < len; ++i) {
                int currentTag = message.getFieldTagAt(i);
                if (currentTag == requestIdTag) {
                    requestId = message.getNumericLongValueAt(i);
                } else {
                    // The return value is ignored, so fields the serializer does not claim are
                    // simply skipped.
                    exceptionSerializer.processTag(message, i, currentTag);
                }
            }
            exception = exceptionSerializer.deserialize();
        }
        return new Pair<Long, Throwable>(requestId, exception);
    }

    public void accept(IFastServiceInterfaceVisitor visitor){
        visitor.visitTemplate(template);
    }
}
