package com.zalrizo.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Object that writes and reads its own state; the second read form is handed a builder to reuse
 * as a scratch buffer.
 */
public interface IExternalizable extends Externalizable
{
    public void writeExternal(ObjectOutput out) throws IOException;

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException;

    /**
     * The caller's builder is scratch space, so its contents should not be expected to survive.
     */
    public void readExternal(ObjectInput in, StringBuilder sb) throws IOException, ClassNotFoundException;
}
