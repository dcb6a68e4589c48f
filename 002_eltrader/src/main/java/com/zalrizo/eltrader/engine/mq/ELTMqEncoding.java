package com.zalrizo.eltrader.engine.mq;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

/**
 * This class implements wrapper around encoding of string data that is read from or written to MQ queue(s).
 */
public final class ELTMqEncoding {
    /**
     * Default encoding when encoding was not explicitly specified: both MQ character set identifier and
     * IANA standard character set, that is used in Java, are initialized.
     * MQ character set: 0
     * IANA character set: "ISO-8859-1"
     */
    public static final ELTMqEncoding DEFAULT = new ELTMqEncoding(0, "ISO-8859-1");

    /**
     * Resolves the Java charset from the MQ character set, so an unknown or unsupported number
     * fails here at construction rather than on first read or write.
     */
    public ELTMqEncoding(int mqCharacterSet) throws UnsupportedCharsetException {
        this(mqCharacterSet, charsetNameForMqCharacterSet(mqCharacterSet));

    }

    /**
     * Connection-level settings win over gate-level ones, and queue-specific ones win over general
     * ones within each level; DEFAULT is used only when all four are null.
     */
    public static ELTMqEncoding getEffectiveReadQueueCharacterSet(IELTMqGateConfig gate,
            IELTMqConnectionConfig connection) {
        ELTMqEncoding gateQChar = gate.getEncoding();
        ELTMqEncoding readQChar = gate.getReadQueueEncoding();
        ELTMqEncoding conGenQChar = connection.getEncoding();
        ELTMqEncoding conReadQChar = connection.getReadQueueEncoding();

        if (conReadQChar != null)
            return conReadQChar;
        else if (conGenQChar != null)
            return conGenQChar;
        else if (readQChar != null)
            return readQChar;
        else if (gateQChar != null)
            return gateQChar;
        else
            return DEFAULT;
    }

    /**
     * Same precedence as the read side: connection write-queue, connection general, gate
     * write-queue, gate general, then DEFAULT.
     */
    public static ELTMqEncoding getEffectiveWriteQueueCharacterSet(IELTMqGateConfig gate,
            IELTMqConnectionConfig connection) {
        ELTMqEncoding gateMqEncoding = gate.getEncoding();
        ELTMqEncoding writeQueueEncoding = gate.getWriteQueueEncoding();
        ELTMqEncoding conMqEncoding = connection.getEncoding();
        ELTMqEncoding conWriteQueueEncoding = connection.getWriteQueueEncoding();
        if (conWriteQueueEncoding != null)
            return conWriteQueueEncoding;
        else if (conMqEncoding != null)
            return conMqEncoding;
        else if (writeQueueEncoding != null)
            return writeQueueEncoding;
        else if (gateMqEncoding != null)
            return gateMqEncoding;
        else
            return DEFAULT;
    }

    /**
     * Every instance holds a charset name that was supported when it was built, so getBytes and
     * createString never see an unknown name from this class.
     */
    private ELTMqEncoding(int mqCharacterSet, String charsetName) throws UnsupportedCharsetException {
        if (!Charset.isSupported(charsetName))
            throw new UnsupportedCharsetException("Encoding '" + charsetName + "' is not supported");
        this.mqCharacterSet = mqCharacterSet;
        this.charsetName = charsetName;
    }

    public int getMqCharacterSet() {
        return mqCharacterSet;
    }

    public byte[] getBytes(String str) throws UnsupportedEncodingException {
        return str.getBytes(charsetName);
    }

    public String createString(byte[] bytes) throws UnsupportedEncodingException {
        return new String(bytes, charsetName);
    }

    @Override
    public String toString() {
        // Only the MQ number is shown, not the Java charset name.
        return String.valueOf(getMqCharacterSet());
    }

    /**
     * A mapped name from ELTMqUtils is preferred; otherwise "Cp" plus the number is tried, so
     * character set 1208 with no mapping becomes "Cp1208".
     */
    private static String charsetNameForMqCharacterSet(int mqCharacterSet) {
        String strMqChar = Integer.toString(mqCharacterSet);
        String charsetName = ELTMqUtils.getEncoding(strMqChar);

        //if we failed to find java character set corresponding to this
        //MQ character set - then try to use OS-specific encoding - CpXXX numbers
        if (charsetName == null)
            charsetName = "Cp" + strMqChar;
        //if at the end charsetName still not supported, then fail
        if (!Charset.isSupported(charsetName))
            throw new UnsupportedCharsetException("Encoding '" + charsetName + "' corresponding to MQ character set "
                    + mqCharacterSet + " is not supported");
        // Never null: an unsupported name has already thrown UnsupportedCharsetException.
        return charsetName;
    }

    private final int mqCharacterSet;
    private final String charsetName;
}
