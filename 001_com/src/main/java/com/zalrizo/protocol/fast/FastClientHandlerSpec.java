/*
 * Connection handler spec for FAST clients that adds nothing to DefaultConnectionHandlerSpec
 * except a clone returning its own type.
 */
package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.DefaultConnectionHandlerSpec;
import com.zalrizo.util.xml.XMLData;

public class FastClientHandlerSpec extends DefaultConnectionHandlerSpec {

    private static final long serialVersionUID = 1L;

    public FastClientHandlerSpec() {

        super();
    }

    public FastClientHandlerSpec(XMLData configData) {

        super(configData);
    }

    public FastClientHandlerSpec clone() {

        return (FastClientHandlerSpec)super.clone();
    }
}
