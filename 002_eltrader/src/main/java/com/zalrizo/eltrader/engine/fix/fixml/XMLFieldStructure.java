package com.zalrizo.eltrader.engine.fix.fixml;

/**
 * Represents field value structure in fixml field section.
 */
class XMLFieldStructure extends BaseFieldStructure {

    /**
     * The element path is kept by the base class; only the value is held here.
     */
    private Object value;

    public XMLFieldStructure(String[] elementPath, Object value) {
        setElementPath(elementPath);
        setValue(value);
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * @return Object
     */
    public Object getValue() {
        return value;
    }

    @Override
    public IFieldStructure getEnclosingStructureFor(String[] path) {
        // Enclosing-structure lookup and value-attribute checks are delegated to a
        // SimpleFieldStructure view of this object.
        return SimpleFieldStructure.valueOf(this).getEnclosingStructureFor(path);
    }

    @Override
    public boolean hasValueAttribute() {
        return SimpleFieldStructure.valueOf(this).hasValueAttribute();
    }

    @Override
    public boolean equals(Object anObject) {
        // Equality is decided by the other object's equals with this as argument, so the result
        // depends on that class's rule; two instances of this class are compared through their
        // SimpleFieldStructure views. Anything not an IFieldStructure is never equal.
        if (anObject == this) {
            return true;
        }
        if (anObject instanceof XMLFieldStructure) {
            return SimpleFieldStructure.valueOf(this).equals(SimpleFieldStructure.valueOf((XMLFieldStructure) anObject));
        }
        return anObject instanceof IFieldStructure && anObject.equals(this);
    }
}
