/*
 * Holds the same bit flags as State but without any locking, so one instance must not be changed
 * from several threads at once. enterState ORs bits in and leaveState masks them out. The
 * serialized form is the single int in both the Externalizable path and the default path.
 */
package com.zalrizo.util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class StateNonSynchorinized implements IExternalizable, Cloneable
{
    protected int state_;

    public StateNonSynchorinized()
    {
    }

    public StateNonSynchorinized(int state)
    {
        state_ = state;
    }

    /**
     * Makes a shallow copy of the flag word; unlike in State, the checked exception reaches the
     * caller.
     */
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }


    public final boolean isStateActive(int state)
    {
        return 0 < (state_ & state);
    }


    public final void enterState(int state)
    {
        state_ |= state;
    }


    /**
     * Example: state_ 0b0111 with state 0b0010 leaves 0b0101.
     */
    public final void leaveState(int state)
    {
        state_ &= ~state;
    }


    public final void changeState(int state, boolean action)
    {
        if (action)
            enterState(state);
        else
            leaveState(state);
    }


    public final int getIntValue()
    {
        return state_;
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeInt(state_);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        readExternal(in, new StringBuilder());
    }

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
        state_ = in.readInt();
    }
}
