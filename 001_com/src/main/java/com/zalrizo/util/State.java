/*
 * Holds a set of bit flags in one int, with every accessor synchronized on the instance.
 * enterState sets the given bits, leaveState clears them and changeState chooses between the two.
 * Both the Externalizable path and default Java serialization write and read just that int.
 */
package com.zalrizo.util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class State implements IExternalizable, Cloneable
{
    protected int state_;

    private static final long serialVersionUID = 2755578967283750492L;

    public State()
    {
    }

    public State(int state)
    {
        state_ = state;
    }

    /**
     * Makes a shallow copy; since the flags are a primitive, the clone changes independently of
     * the original. CloneNotSupportedException is rethrown unchecked.
     */
    public Object clone()
    {
        try
        {
            return super.clone();
        } catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }

    public final synchronized boolean isStateActive(int state)
    {
        return isStateActive(state_, state);
    }

    /**
     * True if any of the given bits is set, not only if all are: raw 0b0101 with state 0b0110
     * gives true.
     */
    public static final boolean isStateActive(int rawState, int state)
    {
        return 0 != (rawState & state);
    }

    public synchronized void enterState(int state)
    {
        state_ |= state;
    }

    public synchronized void leaveState(int state)
    {
        state_ &= ~state;
    }

    /**
     * Calls the synchronized enterState or leaveState while already holding the same lock, which
     * Java monitors allow.
     */
    public final synchronized void changeState(int state, boolean action)
    {
        if (action)
            enterState(state);
        else
            leaveState(state);
    }

    public final synchronized int getIntValue()
    {
        return state_;
    }

    public final synchronized void setIntValue(int state)
    {
        state_ = state;
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeInt(getIntValue());
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        readExternal(in, new StringBuilder());
    }

    /**
     * readObject and writeObject send default serialization through the same single-int format as
     * readExternal and writeExternal.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        readExternal(in, new StringBuilder());
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        writeExternal(out);
    }

    public void readExternal(ObjectInput in, StringBuilder builder) throws IOException, ClassNotFoundException
    {
        setIntValue(in.readInt());
    }
}
