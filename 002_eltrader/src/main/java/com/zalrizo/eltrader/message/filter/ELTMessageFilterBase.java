package com.zalrizo.eltrader.message.filter;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base implementation of a message filter with saving configuration.
 */
abstract public class ELTMessageFilterBase implements IELTMessageFilter {

    /**
     * Read once at class load from the system property "<class name>.VERBOSE"; changing the
     * property later has no effect.
     */
    public static final boolean VERBOSE = Boolean.getBoolean(ELTMessageFilterBase.class.getName() + ".VERBOSE");

    private transient XMLData config;
    private transient String configText; // duplicates content of config in String format

    /** Construct an empty filter. */
    public ELTMessageFilterBase() {
        super();
    }

    /**
     * Configure the filter from the "MessageFilter" element, which is either
     * the given data itself or a part of it.
     * <p>
     * Shortcut to "parseConfig(<data>)".
     * This method also saves 'configText' for externalizable purposes.
     *
     * @throws NullPointerException if config is null.
     */
    @Override
    public final void configure(XMLData aConfig)
    throws XMLException, BadConfigInfoException {
        XMLData configData = aConfig;
        if (!configData.getName().equals("MessageFilter")) {
            configData = aConfig.getDocumentPart("MessageFilter", false);
            if (null == configData)
                throw XMLException.createElementNotFound("MessageFilter");
        }
        parseConfig(configData);
        // config is assigned only after parseConfig succeeds, so a failed parse leaves the
        // previous config and configText in place.
        config = aConfig;
        // configText keeps the whole given element, not only the "MessageFilter" part, and drives
        // equals, hashCode and writeExternal.
        configText = config.stringValue(XMLData.FORMAT_ONE_LINE);
    }

    /**
     * Provide access to configuration which this filter was initialized with.
     */
    public XMLData getConfig() { return config; }

    /*
     * Equality and hash code are based on the configuration text.
     */
    @Override
    public int hashCode() {
        // Throws NullPointerException until configure or readExternal has set configText.
        return configText.hashCode();
    }

    /**
     * See hashCode().
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        // Exact class match, so two different subclasses with identical configuration text are
        // never equal.
        if (null != o && getClass() == o.getClass()) {
            ELTMessageFilterBase filter = (ELTMessageFilterBase)o;
            result = configText.equals(filter.configText);
        }
        return result;
    }

    /**
     * Analyze the configuration data.
     */
    abstract protected void parseConfig(XMLData config)
    throws XMLException, BadConfigInfoException;

    /** Write the configuration text into the stream. */
    public void writeExternal(ObjectOutput out)
    throws IOException {
        if (VERBOSE)
            logVerbose("writeExternal(): " + configText);
        UtilityFunctions.writeString(out, configText);
    }

    /** Read the configuration text from the stream and parse it. */
    public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException {
        readExternal(in, new StringBuilder());
    }

    /**
     * Read the configuration text from the stream using the given buffer
     * and parse it.
     */
    public void readExternal(ObjectInput in, StringBuilder tag)
    throws IOException, ClassNotFoundException {
        // configText is replaced before parsing, so a parse failure below leaves the new text with
        // the old parsed state.
        configText = UtilityFunctions.readString(in, tag);

        if (VERBOSE)
            logVerbose("readExternal(): " + configText);

        try {
            // The restored text may be a "MessageFilter" element or a larger document; only the
            // "MessageFilter" part is parsed, as in configure.
            XMLData configData = XMLData.valueOf(configText);
            XMLData filterData = configData;
            if (!filterData.getName().equals("MessageFilter")) {
                filterData = configData.getDocumentPart("MessageFilter", false);
                if (null == filterData)
                    throw XMLException.createElementNotFound("MessageFilter");
            }
            parseConfig(filterData);
            config = configData;
        }
        catch (BadConfigInfoException e) {
            // Both configuration errors are logged and rethrown as IOException because
            // readExternal may only throw IOException or ClassNotFoundException.
            ELTSystem.getLogFacility().error().write(e);
            throw new IOException(e);
        }
        catch (XMLException e) {
            ELTSystem.getLogFacility().error().write(e);
            throw new IOException(e);
        }
    } //readExternal(in, tag)

    private static final String logPrefix = "\n" + ELTMessageFilterBase.class.getName() + ":\n";

    private static final void logVerbose(String text){
        GlobalSystem.logForcedly(logPrefix + text);
    }
} //class
