package com.zalrizo.util.enums;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Class Enum describes a single enum element. <BR>
 * Please refer to  {@link com.zalrizo.util.enums.NamedEnum},
 * to {@link com.zalrizo.util.enums.IntNamedEnum}, etc.
 * 
 * <P>
 * From J.Bloch's <i>"Effective Java"</i>: <BR>
 * <i> ... Consider implementing unloadable enums as classes with instance-controlled
 * creation.
 * <P>
 * Here's a skeletal implementation of this technique:
 * 
 * <pre>
 * // Implementing an unloadable typesafe-enum
 * public class Suit extends Enum {
 *     // Constructor
 *     private Suit(char name) {
 *         super(name)...
 *     }
 *     // Public static instances
 *     public static final Suit CLUBS    = new Suit('C');
 *     public static final Suit DIAMONDS = new Suit('D');
 *     public static final Suit HEARTS   = new Suit('H');
 *     public static final Suit SPADES   = new Suit('S');
 * }
 * </pre>
 
 * [...]
 * <P>
 * Enum elements must be declared as <code>public static final</code> fields of their
 * class: only the field name is serialized, and deserialization resolves it back to the
 * same element.
 * <P>
 * Class Enum does not override <code>equals()</code> or <code>hashCode()</code>,
 * so elements are compared by reference.
 * 
 */
public abstract class Enum implements Serializable, Cloneable {

    /**
     * For deserialization purposes, stores the enum element name associated to this object.
     * 
     * @see #writeObject(ObjectOutputStream)
     * @see #readObject(ObjectInputStream)
     */
    private transient String constantName;

    /*==================================================================*/

    /**
     * Custom writeObject method.
     * 
     * @param s the output stream
     * @throws IOException if anything goes wrong on the output stream
     * @serialData only the name is serialized!
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        // Only fields declared directly on the runtime class are searched. A constant declared in
        // a superclass or an outer holder class is not found, and writing fails.
        Field[] fields = this.getClass().getDeclaredFields();

        for (int i = 0; i < fields.length; i++) {
            try {
                int modifiers = fields[i].getModifiers();

                // The element is matched by reference, and the first matching public static final
                // field wins. If two fields alias the same element, the earlier declared name is
                // written.
                if (Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers) 
                       && Modifier.isPublic(modifiers) && this == fields[i].get(null)) {
                    // Only the field name goes to the stream, never field values. Renaming a
                    // constant breaks reading of old streams.
                    s.writeObject(fields[i].getName());
                    return;
                }
            } catch (IllegalAccessException e) {
                // Wrapped so that callers see only IOException, as serialization expects.
                throw new IOException(e);
            }
        }

        // Reached when no public static final field holds this instance, for example an element
        // created outside the class's constants.
        throw new IOException("Enum element should be declared as 'public static final'.");
    }

    /**
     * Custom readObject method.
     * 
     * @param s the input stream
     * @throws IOException if anything goes wrong on the input stream
     */
    private void readObject(ObjectInputStream s) throws IOException {
        try {
            // Holds the name until readResolve swaps this temporary instance for the registered
            // constant.
            this.constantName = (String) s.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    /**
     * Custom readResolve method.
     * 
     * @return the registered enum element whose field name was read from the stream
     * @throws ObjectStreamException if no such enum element can be found
     */
    public Object readResolve() throws ObjectStreamException {
        // Uses the runtime class, so the stream must resolve to the same concrete subclass that
        // declared the constant.
        Class c = this.getClass();

        try {
            // getField sees only public fields, which matches the rule enforced when writing. A
            // null or unknown name throws here and is turned into ObjectStreamException.
            return c.getField(this.constantName).get(null);
        } catch (Exception e) {
            final Exception ex = e;

            // ObjectStreamException is abstract, so an anonymous subclass is needed. The cause is
            // attached in the instance initializer because the class has no constructor taking
            // one.
            throw new ObjectStreamException("Cannot find enum element : '" 
                    + c.getName() + "." + this.constantName + "'.") {
                private static final long serialVersionUID = -9123823564002398797L;
                {
                    super.initCause(ex);
                }
            };
        }
    }

    /*==================================================================*/

    /**
     * A <code>Enum</code> object cannot be changed, you don't have to create one new
     * element, you have to get one already registered. This method just returns this,
     * <b>you cannot clone Enum objects</b>.
     * 
     * @return this
     */
    public final Object clone() {
        // Returning this keeps every element unique, so reference comparison stays valid.
        return this;
    }

    /*==================================================================*/

    /**
     * Constructor.
     */
    protected Enum() {}
}
