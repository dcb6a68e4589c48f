/*
 * Fans each message-processing call out to an ordered list of child preprocessors built from
 * configuration, so that several preprocessors act as one. configure reads the
 * MessagePreprocessorList element, creates one child per MessagePreprocessor entry and stores them
 * in preprocessors_, and every later call walks that array in the same order. Void hooks forward
 * the message to each child, boolean hooks call every child and return true if any child did, and
 * the capability checks return true as soon as one child does. Until configure runs the array is
 * empty, so hooks do nothing and boolean calls return false.
 */
package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.IELTMessagePreprocessor;
import com.zalrizo.eltrader.engine.IELTMessagePreprocessorContext;
import com.zalrizo.eltrader.message.ELTAdminMessage;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.ArrayIterator;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;

import java.util.Arrays;
import java.util.Iterator;

public class ELTCompoundMessagePreprocessor implements
        IELTCompoundMessagePreprocessor {

    public ELTCompoundMessagePreprocessor() {
    }

    /**
     * Children in configuration order; starts empty and, after configure, holds no null entries,
     * because failed creations are dropped and the array is trimmed.
     */
    IELTMessagePreprocessor[] preprocessors_ = new IELTMessagePreprocessor[0];

    @Override
    public void configure(IELTMessagePreprocessorContext context) {
        XMLData props = context.getPreprocessorProperties();
        XMLData listProps = props.getDocumentPart("MessagePreprocessorList", false);
        if (listProps != null) {
            ISizedIterator it = listProps.getDocumentPartsByTagName(
                    "MessagePreprocessor", false);
            // The iterator's size fixes the array length up front; counter then tracks how many
            // slots were actually filled.
            preprocessors_ = new IELTMessagePreprocessor[it.size()];
            int counter = 0;
            for (int i = 0; i < preprocessors_.length; i++) {
                props = (XMLData) it.next();
                IELTMessagePreprocessor preprocessor = ELTEngineUtil
                        .createMessagePreprocessor(context
                                .getConnectionProperties(), props);
                // skip entries for which no preprocessor could be created
                if (preprocessor != null) {
                    preprocessors_[counter++] = preprocessor;
                }
            }
            // Trim when some entries produced no preprocessor: 3 entries with one null give
            // counter 2 and a two-element array, so the loops elsewhere never meet null.
            if (counter != preprocessors_.length) {
                preprocessors_ = Arrays.copyOf(preprocessors_, counter);
            }
        } else {
            // A missing list element is treated as a configuration error rather than an empty
            // compound; the message includes the properties that were searched.
            throw new IllegalStateException(
                    "ELTCompoundMessagePreprocessor is not configured properly. Element MessagePreprocessorList is not found in "
                            + props);
        }
    }

    @Override
    public boolean isPreprocessBeforeSendingImplemented() {
        // True if at least one child implements it; with no children the answer is false.
        for (IELTMessagePreprocessor preprocessor : preprocessors_) {
            if (preprocessor.isPreprocessBeforeSendingImplemented()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void preprocessAfterReceiving(ELTMessage message) {
        for (IELTMessagePreprocessor preprocessor : preprocessors_) {
            preprocessor.preprocessAfterReceiving(message);
        }
    }

    @Override
    public void preprocessAfterRetrieval(ELTMessage message) {
        for (IELTMessagePreprocessor preprocessor : preprocessors_) {
            preprocessor.preprocessAfterRetrieval(message);
        }
    }

    @Override
    public void preprocessBeforeSending(ELTMessage message) {
        for (IELTMessagePreprocessor preprocessor : preprocessors_) {
            preprocessor.preprocessBeforeSending(message);
        }
    }

    @Override
    public boolean preprocessPostedAppMessage(ELTAppMessage message) {
        boolean result = false;
        // The non-short-circuit |= calls every child even after one has returned true, so each
        // child still sees the message; child results false, true, false yield true.
        for (IELTMessagePreprocessor preprocessor : preprocessors_) {
            result |= preprocessor.preprocessPostedAppMessage(message);
        }
        return result;
    }

    @Override
    public boolean preprocessReceivedAdminMessage(ELTAdminMessage message) {
        boolean result = false;
        for (IELTMessagePreprocessor preprocessor : preprocessors_) {
            result |= preprocessor.preprocessReceivedAdminMessage(message);
        }
        return result;
    }

    @Override
    public boolean preprocessReceivedAppMessage(ELTAppMessage message) {
        boolean result = false;
        for (IELTMessagePreprocessor preprocessor : preprocessors_) {
            result |= preprocessor.preprocessReceivedAppMessage(message);
        }
        return result;
    }

    @Override
    public boolean preprocessSentAdminMessage(ELTAdminMessage message) {
        boolean result = false;
        for (IELTMessagePreprocessor preprocessor : preprocessors_) {
            result |= preprocessor.preprocessSentAdminMessage(message);
        }
        return result;
    }

    @Override
    public boolean preprocessSentAppMessage(ELTAppMessage message) {
        boolean result = false;
        for (IELTMessagePreprocessor preprocessor : preprocessors_) {
            result |= preprocessor.preprocessSentAppMessage(message);
        }
        return result;
    }

    @Override
    public boolean preprocessReceivedBeforeDB(ELTMessage message) {
        boolean result = false;
        for (IELTMessagePreprocessor preprocessor : preprocessors_) {
            result |= preprocessor.preprocessReceivedBeforeDB(message);
        }
        return result;
    }

    @Override
    public void preprocessBeforeWritingToSocket(ELTMessage message){
        for (IELTMessagePreprocessor preprocessor : preprocessors_) {
            preprocessor.preprocessBeforeWritingToSocket(message);
        }
    }

    @Override
    public void preprocessAfterWritingToSocket(ELTMessage message){
        for (IELTMessagePreprocessor preprocessor : preprocessors_) {
            preprocessor.preprocessAfterWritingToSocket(message);
        }
    }

    @Override
    public boolean isPreprocessBeforeWritingToSocketImplemented(){
        for (IELTMessagePreprocessor preprocessor : preprocessors_) {
            if (preprocessor.isPreprocessBeforeWritingToSocketImplemented()){
                return true;
            }
        }

        return false;
    }

    @Override
    public Iterator<IELTMessagePreprocessor> getChildPreprocessorIterator() {
        // Exposes the direct children only, in configuration order; nested compounds are not
        // flattened.
        return new ArrayIterator(preprocessors_);
    }

    @Override
    public boolean getHasChildOfClass(Class<? extends IELTMessagePreprocessor> cls) {
        boolean result = false;
        for (IELTMessagePreprocessor preprocessor : preprocessors_) {
            // A direct match ends the search at once.
            if (cls.isInstance(preprocessor)){
                result = true;
                break;
            }

            // search nested compound preprocessors recursively
            if (preprocessor instanceof IELTCompoundMessagePreprocessor){
                // Nested compounds are searched depth first through their own getHasChildOfClass;
                // a false result lets the loop go on to the next sibling.
                result = ((IELTCompoundMessagePreprocessor)preprocessor).getHasChildOfClass(cls);
                if (result){
                    break;
                }
            }
        }

        return result;
    }

}
