/*
 * Protocol spec for FastClientSession whose one added setting, the isSynchronizedWrite attribute,
 * defaults to true and picks the session's writer.
 */
package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.ProtocolSpecBase;
import com.zalrizo.util.xml.XMLData;

public class FastClientSessionSpec extends ProtocolSpecBase {

    private static final long serialVersionUID = 1L;

    public static final String ATTR_IS_SYNCHRONIZED_WRITE = "isSynchronizedWrite";
    public static final boolean DEFAULT_IS_SYNCHRONIZED_WRITE = true;

    public FastClientSessionSpec() {

        super();
    }

    public FastClientSessionSpec(XMLData configData) {

        super(configData);
    }

    /**
     * Read from configData_ on each call; FastClientSession calls it once, in its constructor.
     */
    public boolean isSynchronizedWrite() {
        return configData_.getAttributeBooleanValue(
                ATTR_IS_SYNCHRONIZED_WRITE, DEFAULT_IS_SYNCHRONIZED_WRITE
        );
    }

    public FastClientSessionSpec clone() {

        return (FastClientSessionSpec)super.clone();
    }
}
