package com.zalrizo.report.specconverters;

import com.zalrizo.report.IRPTElementSpec;

/**
 * Converts one spec class to a string and back. Implementations are keyed in the registry by
 * getElementSpecClass, so that class must be unique per converter.
 */
public interface IRPTElementSpecToStringConverter<Converter extends IRPTElementSpec> {
    
    /**
     * Returns an element spec class this object converts.
     * @return an element spec class this object converts
     */
    public Class<? extends Converter> getElementSpecClass();
    
    /**
     * Converts an element spec object <code>spec</code> to its string representation.
     * @param spec an element spec object to convert
     * @return a string representation of the <code>spec</code>
     * @throws RPTCannotConvertSpecException if the spec cannot be converted to string
     */
    public String convertRPTElementSpecToString(Converter spec) throws RPTCannotConvertSpecException;
    
    /**
     * Converts a string representation of the spec to the spec object.
     * @param specString a string representation of the spec
     * @return a spec object
     * @throws RPTCannotConvertSpecException if a spec object cannot be recreated from the string
     *         representation
     */
    public Converter convertStringToRPTElementSpec(String specString) throws RPTCannotConvertSpecException;
    
    /**
     * Creates a default spec object for this spec type
     * @return a default spec for this spec type
     */
    public Converter createDefaultSpec();

}
