/*
 * Wraps the static parsing routines of ELTIndexedFixParserUtils with reusable state: an input
 * stream wrapper that records what it reads, an in-memory stream for byte and string input, a
 * Calendar and a counter of garbage bytes. Each parse call resets that counter and hands it, the
 * protocol version and the field group factory to the utilities. When no protocol version is set,
 * the first parsed message supplies it and later calls reuse it. getReadData and getMessageString
 * report on the last stream parse, so they must be read before the next one.
 */
package com.zalrizo.eltrader.message.fieldgroup.indexed;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions;
import com.zalrizo.util.AccessibleByteArrayOutputStream;
import com.zalrizo.util.mutabletypes.MutableInteger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public final class ELTIndexedFixParser {

    private ELTIndexedProtocolVersion protocolVersion;
    private IELTIndexedFieldGroupFactory fieldGroupFactory;
    private final ELTIndexedFixParserInputStreamWrapper inputStreamWrapper =
        new ELTIndexedFixParserInputStreamWrapper();
    private final ELTIndexedFixParserInputStreamFromString stringInputStream =
        new ELTIndexedFixParserInputStreamFromString();
    private final Calendar calendar =
        Calendar.getInstance();
    private final MutableInteger garbageSize =
        new MutableInteger(0);
    /**
     * The default sets no practical limit on garbage; the value is passed to each parse call.
     */
    private int maxGarbageSize = Integer.MAX_VALUE;
    /**
     * Null when built with the single-argument constructor; it is passed unchanged to the parser
     * utilities.
     */
    private final ELTIndexedFixParserUtils.GarbageHandler garbageHandler;

    public ELTIndexedFixParser(IELTIndexedFieldGroupFactory fieldGroupFactory) {
        this(fieldGroupFactory, null);
    }

    public ELTIndexedFixParser(IELTIndexedFieldGroupFactory fieldGroupFactory,
            ELTIndexedFixParserUtils.GarbageHandler garbageHandler) {
        super();
        this.fieldGroupFactory = fieldGroupFactory;
        this.garbageHandler = garbageHandler;
    }

    public void setFieldGroupFactory(IELTIndexedFieldGroupFactory factory) {
        this.fieldGroupFactory = factory;
    }

    public ELTMessage parse(InputStream inputStream)
            throws IOException, ELTIndexedFixParserException {
        return parse(inputStream, false);
    }

    public ELTMessage parse(String message)
            throws IOException, ELTIndexedFixParserException {
        // The string is turned into ASCII bytes and parsed through the byte-array path.
        return parse(ELTAsciiUtilityFunctions.asciiStringToBytes(message));
    }

    /**
     * Byte-array input is always parsed non-optimistically and bypasses the recording wrapper, so
     * getReadData and getMessageString do not reflect it.
     */
    public ELTMessage parse(byte[] message)
            throws IOException, ELTIndexedFixParserException {
        garbageSize.setValue(0);
        stringInputStream.setData(message);
        ELTMessage eltMessage = ELTIndexedFixParserUtils.parse(stringInputStream, protocolVersion,
                fieldGroupFactory, calendar, garbageSize, maxGarbageSize, garbageHandler, false);
        // The version is taken from the first message's root field group metadata, then passed to
        // every later parse until setProtocolVersion changes it.
        if (null == protocolVersion) {
            protocolVersion = ((ELTIndexedFieldGroup) eltMessage.getFields().getInternalContent())
                    .getMetadata().getProtocolVersionMetadata();
        }
        return eltMessage;
    }

    /**
     * optimmistic is forwarded unchanged to the parser utilities; the garbage count of the
     * previous call is cleared first.
     */
    public ELTMessage parse(InputStream inputStream, boolean optimmistic)
            throws IOException, ELTIndexedFixParserException {
        inputStreamWrapper.setInputStream(inputStream);
        garbageSize.setValue(0);
        ELTMessage eltMessage = ELTIndexedFixParserUtils.parse(inputStreamWrapper,
                protocolVersion, fieldGroupFactory, calendar, garbageSize, maxGarbageSize,
                garbageHandler, optimmistic);
        if (null == protocolVersion) {
            protocolVersion = ((ELTIndexedFieldGroup) eltMessage.getFields().getInternalContent())
                    .getMetadata().getProtocolVersionMetadata();
        }
        return eltMessage;
    }

    public void parseNonMetaDataFields(String message,
            ELTIndexedFieldGroup target) throws IOException {
        parseNonMetaDataFields(ELTAsciiUtilityFunctions.asciiStringToBytes(message), target);
    }
    
    /**
     * Reads tag=value pairs until the tag reader or the value reader reports end of input with -1,
     * creating each field in target by tag and filling it from the input. The protocol version and
     * garbage counter are not used. Parser errors are logged and rethrown as IOException.
     */
    public void parseNonMetaDataFields(byte[] message,
            ELTIndexedFieldGroup target) throws IOException {
        stringInputStream.setData(message);
        try {
            ELTIndexedFixParserInputStreamFromString inputStream = stringInputStream;
            Calendar calendar = this.calendar;
            while (true) {
                int tagClass =
                    ELTIndexedFixParserUtils.readNonMetaDataTagTillEqualsNoEOFException(inputStream);
                if (-1 == tagClass) {
                    break;
                }
                int tag =
                    ELTIndexedFixParserUtils.parseTag(inputStream, tagClass);
                int endingChar =
                    ELTIndexedFixParserUtils.readTillSohNoEOFException(inputStream);
                if (-1 == endingChar) {
                    break;
                }
                ELTIndexedFixParserUtils.fillValue(target.createFieldByTag(tag), inputStream, endingChar, calendar);
            }
        } catch (ELTIndexedFixParserException e) {
            ELTSystem.getLogFacility().error().write(e);
            throw new IOException(e);
        }
    }

    public ELTIndexedProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * A null name clears the version so the next parse learns it again; otherwise the name is
     * looked up in the registry.
     */
    public void setProtocolVersion(String protocolVersionString) {
        if (null != protocolVersionString) {
            setProtocolVersion(ELTIndexedProtocolVersionRegistry.getInstance()
                    .getProtocolVersion(protocolVersionString));
        } else {
            setProtocolVersion((ELTIndexedProtocolVersion) null);
        }
    }

    public void setProtocolVersion(ELTIndexedProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public IELTIndexedFieldGroupFactory getFieldGroupFactory() {
        return fieldGroupFactory;
    }

    public ELTIndexedFixParserUtils.GarbageHandler getGarbageHandler() {
        return garbageHandler;
    }

    public int getMaxGarbageSize() {
        return maxGarbageSize;
    }

    public void setMaxGarbageSize(int maxGarbageSize) {
        this.maxGarbageSize = maxGarbageSize;
    }

    public AccessibleByteArrayOutputStream getReadData() {
        return inputStreamWrapper.getHistory();
    }

    public int getGarbageSize() {
        return garbageSize.getValue();
    }

    /**
     * Skips the leading garbage bytes counted by the last stream parse, so the text starts at the
     * message itself.
     */
    public String getMessageString() {
        return ELTAsciiUtilityFunctions.toString(inputStreamWrapper.getHistoryBuffer(),
                garbageSize.getValue(), inputStreamWrapper.getHistoryLength());
    }

}
