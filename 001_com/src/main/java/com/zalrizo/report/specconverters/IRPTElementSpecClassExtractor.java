package com.zalrizo.report.specconverters;

/**
 * Maps a spec string to its spec class, which the registry uses to pick a converter.
 */
public interface IRPTElementSpecClassExtractor {
    
    /**
     * Returns an element spec class that corresponds to the <code>specString</code>.
     * @param specString a spec string to extract element class from
     * @return an element spec class
     */
    public Class extractElementSpecClass(String specString);

}
