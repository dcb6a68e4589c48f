/*
 * A named FAST operator, registered by name when constructed, so getOperator can resolve names and
 * throws IllegalArgumentException for unknown ones. COPY, WHEN_CHANGED and DICTIONARY override
 * getCodec to return one fixed codec whatever the type. DELTA and any other instance defer to
 * OperatorCodec.getCodec, which selects by operator and type. Equality and hashCode use only the
 * name.
 */
package com.zalrizo.protocol.fast.operator;

import com.zalrizo.protocol.fast.type.Type;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Represents a FAST operator.
 * </p>
 *
 */
public class Operator implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A collection to hold the operators by name.
     */
    private static final Map<String, Operator> operatorsByName = new HashMap<String, Operator>();
    /**
     * The name of the operator.
     */
    private final String name;
    /**
     * The <em>copy</em> Operator.
     */
    public static final Operator COPY = new Operator("COPY") {
        private static final long serialVersionUID = 1L;

        public OperatorCodec getCodec(Type type) {
            return OperatorCodec.COPY_ALL;
        }
    };
    /**
     * The <em>when_changed</em> Operator.
     */
    public static final Operator WHEN_CHANGED = new Operator("WHEN_CHANGED") {
        private static final long serialVersionUID = 1L;

        public OperatorCodec getCodec(Type type) {
            return OperatorCodec.WHEN_CHANGED;
        }
    };
    /**
     * The <em>dictionary</em> Operator.
     */
    public static final Operator DICTIONARY = new Operator("DICTIONARY") {
        private static final long serialVersionUID = 1L;

        public OperatorCodec getCodec(Type type) {
            return OperatorCodec.DICTIONARY;
        }
    };
    /**
     * The <em>delta</em> Operator.
     */
    public static final Operator DELTA = new Operator("DELTA") {
        private static final long serialVersionUID = 1L;
    };

    /**
     * Operator constructor.
     *
     * @param name the operator's name.
     */
    public Operator(String name) {
        this.name = name;
        // operatorsByName is declared before the constant operators, so static initialisation
        // creates the map before COPY and the others register here; declaring it after them would
        // cause a NullPointerException. A second operator with the same name replaces the first in
        // the map.
        operatorsByName.put(name, this);
    }

    public static Operator getOperator(final String name) {
        if (!operatorsByName.containsKey(name)) {
            // For example, getOperator("COPY") returns COPY, whereas a name that was never
            // constructed, such as a lowercase "copy", ends up here.
            throw new IllegalArgumentException("The operator \"" + name + "\" does not exist.");
        } else {
            return operatorsByName.get(name);
        }
    }

    public OperatorCodec getCodec(Type type) {
        // DELTA relies on this default, so its codec depends on the field type.
        return OperatorCodec.getCodec(this, type);
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return this.name;
    }

    public String getName() {
        return name;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (null != obj && obj instanceof Operator) {
            return this.name.equals(((Operator) obj).name);
        } else {
            return false;
        }
    }

}
