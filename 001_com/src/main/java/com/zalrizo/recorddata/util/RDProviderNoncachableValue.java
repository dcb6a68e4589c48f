/*
 * A Value subclass that also carries the RDProvider non-cachable flag interface, so its instances
 * can be recognised by type. Each constructor forwards to the matching Value constructor.
 */
package com.zalrizo.recorddata.util;

import com.zalrizo.recorddata.RDProvider;
import com.zalrizo.util.value.Value;

public class RDProviderNoncachableValue extends Value implements RDProvider.IProviderNoncachableFlag
{
    public RDProviderNoncachableValue()
    {}
    
    public RDProviderNoncachableValue(int value)
    {
        super(value);
    }
    
    public RDProviderNoncachableValue(String value)
    {
        // A code string given alone is used with mask 3.
        this(value, 3);
    }
    
    public RDProviderNoncachableValue(String codeOnly, int mask)
    {
        super(codeOnly, mask);
    }

    public RDProviderNoncachableValue(Value value)
    {
        super(value);
    }
}
