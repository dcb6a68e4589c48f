package com.zalrizo.report.traffic;

/**
 * The basic implementation of the {@link com.zalrizo.report.traffic.IRPTEventToStringConverter} interface.
 * 
 */
public abstract class RPTEventToStringConverterBase 
    implements IRPTEventToStringConverter
{
    /**
     * Identifier used as the registry key; it is fixed at construction and may be null.
     */
    protected Object id_;
    
    /**
     * Constructs a conberter with given the identifier.
     * @param id the converter's identifier.
     */
    public RPTEventToStringConverterBase(Object id)
    {
        id_ = id;
    }

    /** (non-Javadoc)
     * @see com.zalrizo.report.traffic.IRPTEventToStringConverter#getIdentifier()
     */
    public Object getIdentifier()
    {
        return id_;
    }
}
