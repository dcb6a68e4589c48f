/*
 * A store of fields addressed by integer tag, written with setField and read with getField.
 */
package com.zalrizo.util.comstock;

public interface IFieldProvider
{
    public void setField(IField field);

    public IField getField(int tag);
}
