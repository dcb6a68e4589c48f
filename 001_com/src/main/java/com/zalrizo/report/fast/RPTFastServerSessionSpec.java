/*
 * Session specification for the report FAST server; it adds only its two constructors and a clone
 * typed to this subclass on top of FastServerSessionSpec.
 */
package com.zalrizo.report.fast;

import com.zalrizo.protocol.fast.FastServerSessionSpec;
import com.zalrizo.util.xml.XMLData;

public class RPTFastServerSessionSpec extends FastServerSessionSpec
{
    private static final long serialVersionUID = 1L;

    public RPTFastServerSessionSpec()
    {
    }
    
    public RPTFastServerSessionSpec(XMLData data)
    {
        super(data);
    }
    
    @Override
    public RPTFastServerSessionSpec clone()
    {
        return (RPTFastServerSessionSpec) super.clone();
    }
}
