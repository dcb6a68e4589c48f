/*
 * Holds a market's byte id and description. Equality uses both values, while the hash uses only
 * the id, so equal markets always hash alike.
 */
package com.zalrizo.util.comstock.icl;

public class ICLMarket
{
    protected byte id_;
    protected String desc_;

    public ICLMarket(byte id, String desc)
    {
        id_ = id;
        desc_ = desc;
    }

    public byte getId()
    {
        return id_;
    }
    
    public String getDesc()
    {
        return desc_;
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof ICLMarket)
            return ((ICLMarket)obj).id_ == id_ && ((ICLMarket)obj).desc_.equals(desc_);
        return false;
    }

    public int hashCode()
    {
        return id_;
    }

    public String toString()
    {
        // A negative id prints sign-extended, for example (byte)0x80 prints as "ffffff80".
        return "Market [" + Integer.toHexString(id_) + ", " + desc_ + "]";
    }

}
