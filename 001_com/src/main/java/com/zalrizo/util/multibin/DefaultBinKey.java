package com.zalrizo.util.multibin;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Bin key identified by an integer id and a name.
 * Keys are equal and ordered by their ids.
 */
public class DefaultBinKey implements Serializable, Cloneable, Comparable {

    private static final long serialVersionUID = 1L;

    /**
     * @serial Bin id.
     */
    private int binId;

    /**
     * @serial Bin name.
     */
    private String name;

    /* hash value.*/
    private int hash;

    /* log text.*/
    private String description;

    /**
     * Default constructor.
     */
    public DefaultBinKey() {
    }

    /**
     * Constructor with two parameters.
     *
     */
    public DefaultBinKey( int binId, String name ) {
        // Hash and description are derived once here; id and name are never changed afterwards, so
        // they stay in step.
        this.binId = binId;
        this.name = name;
        computeFields();
    }

    /**
     * Returns data binId as integer.
     *
     * @return data binId.
     */
    public int getId() {
        return binId;
    }

   /**
    * Returns data name.
    *
    * @return String data name.
    */
    public String getName() {
        return name;
    }

    /**
     * Returns textual description of the key.
     *
     * @return textual description of the key.
     */
    public String toString() {
        // Null for an instance built with the default constructor, because computeFields never ran
        // for it.
        return description;
    }

    /**
     * Implementation for Comparable interface.
     *
     * @param ob an object.
     * @return difference between the ids of this key and the given one.
     * @see Comparable
     */
    public int compareTo( final Object ob ) {
        if ( this == ob ) {
            return 0;
        }
        // Only ids take part, so keys with different names compare as equal; an argument that is
        // not a DefaultBinKey throws ClassCastException.
        return getId() - ((DefaultBinKey)ob).getId();
    }

    /**
     * Hash function implementation.
     *
     * @return True hash value.
     * @see Object#hashCode()
     */
    public final int hashCode() {
        // Equal ids always give equal hashes, keeping this consistent with equals.
        return hash;
    }

    /**
     * Equals operator implementation.
     *
     * @param ob an object.
     * @return True if objects are equal, false - otherwise.
     * @see Object#equals(Object)
     */
    public final boolean equals( final Object ob ) {
        // The name is ignored; equality is by id only, matching compareTo and hashCode.
        if ( this == ob ) {
            return true;
        }
        if ( ob instanceof DefaultBinKey ) {
            return (getId() == ((DefaultBinKey)ob).getId());
        }
        return false;
    }

    /**
     * Provides cloning of the object.
     *
     * @return cloned object.
     * @see Cloneable
     */
    public Object clone() {
        // Shallow copy that shares the name and keeps the cached hash and description. If cloning
        // fails, the error is logged and null is returned.
        Object ob = null;
        try {
            ob = super.clone();
        } catch ( CloneNotSupportedException exc ) {
            GlobalSystem.getLogFacility().error().write( exc );
        }
        return ob;
    }

    /**
     * Implementation of Serilizable for this class.
     *
     * @param out Output stream.
     * @throws IOException from DataOutputStream or
     * ObjectOutputStream in the case of errors.
     * @see ObjectOutputStream
     */
    private void writeObject( ObjectOutputStream out ) throws IOException {
        // Only id and name go into the stream; hash and description are rebuilt in readObject.
        out.writeInt( binId );
        UtilityFunctions.writeString( out, name );
    }

    /**
     * Implementation of Serilizable for this class.
     *
     * @param in Input stream.
     * @throws IOException            from DataInputStream or
     *                                ObjectInputStream in the case of errors.
     * @throws ClassNotFoundException from UtilityFunctions.readString().
     * @see ObjectInputStream
     * @see UtilityFunctions#readString
     */
    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        binId = in.readInt();
        StringBuilder sb = new StringBuilder();

        name = UtilityFunctions.readString( in, sb );
        // Required because hash and description are not read from the stream, and the hash
        // includes this class's hash in the reading process.
        computeFields();
    }

    /**
     * Method to compute remaining fields based on independent fields.
     */
    private final void computeFields() {
        // The hash is the class hash XOR the id; id 5 with name "a" gives the description "{5,
        // 'a'}".
        hash = getClass().hashCode()
                ^ binId;
        StringBuffer sb = new StringBuffer();
        sb.append( "{" );
        sb.append( binId );
        sb.append( ", '" );
        sb.append( name );
        sb.append( "'}" );
        description = sb.toString();
    }
}
