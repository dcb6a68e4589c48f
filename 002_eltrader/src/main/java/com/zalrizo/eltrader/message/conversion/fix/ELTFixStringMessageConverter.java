package com.zalrizo.eltrader.message.conversion.fix;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.ELTMessageTypeInfo;
import com.zalrizo.eltrader.message.conversion.IELTStringMessageConverter;
import com.zalrizo.util.GlobalSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Converts ELTMessage Body of message from/to Fix String Messages.
 * <p>
 * Message may contain multiple fix messages separated by '\r\n' combinations.
 * Each non-blank line is treated as a separate message; lines starting
 * with '#' are skipped.
 * </p>
 * <p>
 * Parses only proper fix metadata messages. 
 * No modification, extension capabilities are provided. 
 * The ones that need such capabilities can create proper processors 
 * or filters that will preprocess Fix messages before passing them 
 * for conversion.
 * </p>
 * <p>
 * Fix messages are written unordered.
 * </p>
 */
public class ELTFixStringMessageConverter implements IELTStringMessageConverter {

//  -------- Converter Type Methods --------

    private final String typeName = "fix";
    
    public Object getType() {
        return typeName;
    }

//  ------ String -> ELTMessage Methods ------

    /**
     * Line separator used to split Fix String messages.
     */
    private final String lineSeparator = "\r\n";

    /**
     * Converts String message to an array of message bodies using custom format converter.
     * Parsed messages will be stored in unordered <code>ELTFieldGroup</code>s.
     */
    public ELTMessage[] convertFromString(String str) {

        // split message to 'lines'
        String[] messages = splitLines(str);
        
        // ---------- parse each message ----------
        
        List messageList = new LinkedList();
        // Errors are collected rather than thrown so every line is checked in one pass.
        List exceptionList = new LinkedList();

        for (int i = 0; i < messages.length; i++) {
            try {
                String messageStr = messages[i];
                
                // Only lines whose first character is '#' are skipped; leading spaces make a line
                // a message.
                if (messageStr != null                    // skip comments
                    && messageStr.startsWith("#"))
                    continue;

                // determine message type and protocol version
                ELTMessageTypeInfo messageTypeInfo = ELTSystem.protocol().determineMessageType(messageStr);

                // check for invalid fix message type or version
                if (messageTypeInfo.msgType == null 
                    || messageTypeInfo.protocolVersion == null 
                    || messageTypeInfo.msgType.length() < 1 
                    || messageTypeInfo.protocolVersion.length() < 1) {
                    // Line numbers count non-blank lines after splitting, not lines of the raw
                    // input, since blank lines are dropped before numbering.
                    throw new RuntimeException("Line " + (i + 1) + ": source is not in FIX format: "  + truncate(messageStr));
                }
    
                // check for unsupported protocol version
                if (!ELTSystem.protocol().isVersionSupported(messageTypeInfo.protocolVersion))
                    throw new RuntimeException(
                            "Line " + (i + 1) + ": unknown protocol version '" +
                            messageTypeInfo.protocolVersion + "'" + " :" + truncate(messageStr));

                // check for unknown message type
                if (ELTSystem.protocol().getMessagesMetaData(
                                messageTypeInfo.protocolVersion).getMessageMetaData(messageTypeInfo.msgType) == null)
                    throw new RuntimeException(
                            "Line " + (i + 1) + ": unknown message type: '" +
                            messageTypeInfo.msgType + "' for protocol version '" +
                            messageTypeInfo.protocolVersion + "'" + " :" + truncate(messageStr));

                // parse String representation to ELTMessage body.
                ELTMessage message = ELTMessage.valueOf(messageStr, false);                                
                // A null result from valueOf is reported as malformed input rather than skipped.
                if (message == null)
                    throw new RuntimeException("Line " + (i + 1) + ": malformed message: "  + truncate(messageStr));
                
                // store parsed message
                messageList.add(message);                
                
            } catch (RuntimeException ex) {
                // Only RuntimeException is collected; checked exceptions cannot arise in this
                // loop.
                exceptionList.add(ex);
            }
        }

//      throw one exception if there is only one... 
        if (exceptionList.size() > 0) {
            // With a single error the original exception is rethrown unchanged, keeping its type
            // and stack trace.
            if (exceptionList.size() == 1)
                throw (RuntimeException) exceptionList.get(0);
            final List exList = exceptionList;
            // ...otherwise one exception listing all messages
            throw (new RuntimeException("Multiple parsing errors.") {
                private static final long serialVersionUID = 1L;
                private String cachedString = null;
                // getMessage returns only the generic text; the per-line details appear only
                // through toString, one per line.
                public String toString() {
                    if (cachedString == null) {
                        StringBuilder sb = new StringBuilder();
                        // Uses the platform line separator, not the "\r\n" used to split input.
                        String lineSeparator = System.getProperty("line.separator", "\n");
                        for (RuntimeException ex : (List<RuntimeException>) exList) 
                            sb.append(ex.getMessage()).append(lineSeparator);
                        cachedString = sb.toString();
                    }
                    return cachedString;
                }
            });
        }

//      return array of parsed messages
        return (ELTMessage[]) messageList.toArray(new ELTMessage[messageList.size()]);
        
    }
    
    private static final String truncate(String fixMessage) {
        // Cuts to at most 80 characters, e.g. a 120-character line is shown as its first 80.
        return fixMessage.length() < 80 ? fixMessage : fixMessage.substring(0, 80);
    }
    
    /**
     * Returns <code>true</code> because it is possible to do
     * conversion from String to messages. 
     */
    public boolean doesSupportFromString() {
        return true;
    }

//  ------ ELTMessage[] -> String Methods ------

    /**
     * Converts an array of <code>ELTMessage</code> bodies <code>ELTMessage[]</code>
     * using this string message converter, to a String  <code>message</code>.
     */
    public String convertToString(ELTMessage[] messages) {       
        // On an IOException the text built so far is returned, so output may be partial without
        // any exception reaching the caller.
        String s = "";
        try {
            for (int i = 0; i < messages.length; i++) 
                s += messages[i].stringValueUnordered() + lineSeparator;
        } catch (IOException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        return s;
    }

    /**
     * Returns <code>true</code> because it is possible to do
     * conversion from messages to String. 
     */
    public boolean doesSupportToString() {
        return true;
    }

//  ------ Partially convert message bodies to sting ------

    /**
     * Converts an array of <code>ELTMessage</code> bodies <code>ELTMessage[]</code>
     * using this string message converter, to a String  <code>message</code>.
     * Includes only the fields with specified keys <code>int[] keys</code>.
     */
    public String convertPartialToString(ELTMessage[] messages, int[] keys) {
        
        ELTFieldGroup[] groups = new ELTFieldGroup[messages.length];
        for (int i = 0; i < messages.length; i++) {
            // Works on a clone so the callers' messages keep all their fields.
            groups[i] = messages[i].getFields().clone();
            removeFieldsNotIn(groups[i], keys);
        }

        String s = "";
        try {
            for (int i = 0; i < groups.length; i++) 
                s += groups[i].stringValueUnordered() + lineSeparator;
        } catch (IOException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        return s;
    }

    /**
     * Returns <code>true</code> because it is possible to do
     * partial conversion from messages to String. 
     */
    public boolean doesSupportPartialToString() {
        return true;
    }

//  ------ Internals ------
    
    /**
     * Splits a String to an array using <code>lineSeparator</code>
     * <code>private String lineSeparator</code> as a token separator.
     */
    private String[] splitLines(String string) {
        // StringTokenizer treats '\r' and '\n' each as separators, so "\r\n", lone "\n" or lone
        // "\r" all split lines, and empty tokens are never returned.
        StringTokenizer st = new StringTokenizer(string, lineSeparator, false);
        List tstlist = new ArrayList(st.countTokens());
         int i = 0;
        while (st.hasMoreElements()) {
            String nu = (String) st.nextElement();
            // Whitespace-only lines are dropped but kept lines are not trimmed.
            if (nu.trim().length() > 0) {
                tstlist.add(nu);
            }
            i++;
        }
        return (String[]) tstlist.toArray(new String[tstlist.size()]);
    }

    /**
     * Recursively removes from a <code>ELTFieldGroup</code> 
     * field <code>ELTField</code>s with keys that is not contained in <code>int[] arr</code>.
     * This method makes sense when converting part of Fix message to some string.
     */
    private void removeFieldsNotIn(ELTFieldGroup fg, int[] arr) {
        // Sorts the caller's array in place, which binarySearch needs; the caller sees its keys
        // reordered.
        Arrays.sort(arr);
        Iterator it = fg.getContent();
        synchronized(fg) {
            while (it.hasNext()) {
                Object obj = it.next(); 
                // An Iterator in the content stands for a repeating group; each child group is
                // filtered with the same keys.
                if (obj instanceof Iterator) {
                    Iterator childIt = (Iterator) obj;
                    while (childIt.hasNext()) {
                        ELTFieldGroup child = (ELTFieldGroup) childIt.next();
                        removeFieldsNotIn(child, arr);
                    }
                } else if (obj instanceof ELTField) {
                    int tag = ((ELTField) obj).tag();
                    if (Arrays.binarySearch(arr, tag) < 0) {
                        it.remove();
                        // Both the content iterator and the field index are updated so they stay
                        // consistent.
                        fg.removeField(tag);
                    }
                }
            }
        }
    }

}
