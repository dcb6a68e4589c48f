package com.zalrizo.eventsrvc;

import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * An adjacency entry for a known subscriber (could be local or remote).
 */
final class ESAdjacencyEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The name of the subscriber */
    private String name;
    /** The published XML Data */
    private XMLData xmlData;
    
    /**
     * Constructor for an adjacency entry.
     * @param name the subscriber name.
     */
    ESAdjacencyEntry(String name) {
        this.name = name;
        this.xmlData = 
            XMLData.valueOf("<?xml version=\"1.0\"?>\n<AdjacencyEntry/>"); 
        // The "name" attribute always mirrors the name field.
        this.xmlData.setAttributeValue("name", this.name);
    }

    /**
     * Constructor for an adjacency entry that copies the attributes of the given data.
     * @param name the subscriber name.
     * @param xmlData The loaded {@link XMLData}
     */
    ESAdjacencyEntry(String name, XMLData xmlData) {
        this.name = name;
        this.xmlData = 
            XMLData.valueOf("<?xml version=\"1.0\"?>\n<AdjacencyEntry/>"); 
        // Attributes are copied first, so the given name overrides any "name" attribute in the
        // copied data.
        this.xmlData.copyAttributes(xmlData);
        this.xmlData.setAttributeValue("name", this.name);
    }

    /**
     * Equality uses the name only; the XML attributes are ignored.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) 
            return true;
        if (other instanceof ESAdjacencyEntry) {
            ESAdjacencyEntry oad = (ESAdjacencyEntry) other;
            return name.equals(oad.getName());
        }
        return false;
    }  
    
    /**
     * Hash code uses the name only, consistent with equals.
     */
    @Override
    public final int hashCode() {
        return name.hashCode();
    }

    /** @return the name */
    final String getName() {
        return name;
    }

    /** @return the XML data */
    final XMLData toXMLData() {
        // Returns a clone, so callers cannot change this entry's data.
        return xmlData.clone();
    }
    
    /**
     * Standard serialization goes through writeExternal, so the stream holds the name string
     * followed by the XML text. readExternal must read them in this same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        writeExternal(out);
    }
    
    /**
     * @see Externalizable#writeExternal(ObjectOutput)
     */
    public final void writeExternal(ObjectOutput out) throws IOException {
        UtilityFunctions.writeString(out, name);
        UtilityFunctions.writeString(out, xmlData.stringValue());
    }

    private void readObject(ObjectInputStream in) 
        throws IOException, ClassNotFoundException {
        readExternal(in);
    }
    
    /**
     * @see Externalizable#readExternal(ObjectInput)
     */
    public final void readExternal(ObjectInput in) 
        throws IOException, ClassNotFoundException {
        StringBuilder temp = new StringBuilder();
        name = UtilityFunctions.readString(in, temp);
        // The builder is shared as scratch space by both reads.
        xmlData = XMLData.valueOf(UtilityFunctions.readString(in, temp));
    }

}
