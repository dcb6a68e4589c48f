/*
 * Serializes an array of records, optionally with topic names, to and from an object stream.
 * Writing puts out a topic count (or -1 when there are no topic names), each topic, the record
 * count, and then each record's class name followed by its own externalized data. Reading follows
 * the same order: it loads each named class, checks that it implements IRDRecord, creates it by
 * reflection and lets it read its own data. Both sides must keep this exact order.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IExternalizable;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;

public class RDRecordListContainer implements IExternalizable
{
    private IRDRecord[] records;
    private String[] topicNames;

    public RDRecordListContainer(IRDRecord[] records, String[] topicNames)
    {
        this.records = records;
        this.topicNames = topicNames;
    }

    public RDRecordListContainer(IRDRecord[] records)
    {
        this.records = records;
        this.topicNames = null;
    }

    /**
     * Leaves both fields null until readExternal fills them.
     */
    public RDRecordListContainer()
    {
    }

    public IRDRecord[] getRecords()
    {
        return records;
    }

    public String[] getTopicNames()
    {
        return topicNames;
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException
    {
        // Locks on the array object itself, so other code synchronizing on the same array is held
        // off while it is written. The records array must not be null here.
        synchronized (records)
        {
            if (topicNames == null)
            {
                // -1 tells the reader that the topic array was null, which keeps it distinct from
                // an empty array written as 0. For example, topics {"a","b"} are written as 2,
                // "a", "b".
                out.writeInt(-1);
            }
            else
            {
                out.writeInt(topicNames.length);
                for (int i = 0; i < topicNames.length; i++)
                {
                    UtilityFunctions.writeString(out, topicNames[i]);
                }
            }
            out.writeInt(records.length);
            for (int i = 0; i < records.length; i++)
            {
                // The class name goes first so the reader knows which class to create before it
                // reads the record's data.
                UtilityFunctions.writeString(out, records[i].getClass().getName());
                records[i].writeExternal(out);
            }
        }
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Starts with a fresh StringBuilder, which the string reads below use as a buffer.
        readExternal(in, new StringBuilder());
    }

    @Override
    public void readExternal(final ObjectInput in, StringBuilder sb) throws IOException, ClassNotFoundException
    {
        int num = in.readInt();
        if (num == -1)
        {
            topicNames = null;
        }
        else
        {
            // A negative count other than -1 makes this line throw NegativeArraySizeException.
            topicNames = new String[num];
            for (int i = 0; i < num; i++)
            {
                topicNames[i] = UtilityFunctions.readString(in, sb);
            }
        }

        num = in.readInt();
        records = new IRDRecord[num];

        for (int i = 0; i < num; i++)
        {
            String className = UtilityFunctions.readString(in, sb);
            try
            {
                // The class is checked before any instance is made, so a name that is not a record
                // type fails without its constructor running.
                checkRecordClass(className);
                records[i] = (IRDRecord) UtilityFunctions.createInstance(className);
                records[i].readExternal(in, sb);
                // After reading, records of the concrete RDRecord type have their magic flags
                // cleared.
                if (records[i] instanceof RDRecord)
                {
                    ((RDRecord) records[i]).clearMagicFlags();
                }
            }
            catch (final IOException e)
            {
                // InvalidClassException from the check is an IOException, so it is logged and
                // rethrown here too. The reflection failures below are logged and then wrapped in
                // IOException.
                GlobalSystem.getLogFacility().error().write(e);
                throw e;
            }
            catch (InstantiationException e)
            {
                GlobalSystem.getLogFacility().error().write(e);
                throw new IOException(e);
            }
            catch (IllegalAccessException e)
            {
                GlobalSystem.getLogFacility().error().write(e);
                throw new IOException(e);
            }
            catch (InvocationTargetException e)
            {
                GlobalSystem.getLogFacility().error().write(e);
                throw new IOException(e);
            }
            catch (NoSuchMethodException e)
            {
                GlobalSystem.getLogFacility().error().write(e);
                throw new IOException(e);
            }
            catch (ClassNotFoundException e)
            {
                GlobalSystem.getLogFacility().error().write(e);
                throw e;
            }
        }
    }

    private static void checkRecordClass(String className) throws ClassNotFoundException, InvalidClassException
    {
        // Loading with initialize set to false keeps the class's static initializers from running
        // before the type check passes. The class is resolved with this class's own loader.
        Class<?> cls = Class.forName(className, false, RDRecordListContainer.class.getClassLoader());
        if (!IRDRecord.class.isAssignableFrom(cls))
        {
            throw new InvalidClassException(className, "not an IRDRecord implementation");
        }
    }
}
