/*
 * Serializes one root record plus an array of further records under a single topic name, to and
 * from an object stream. The written order is the topic name, the root's class name, the root's
 * data, the record count, and then the class name and data of each record. Reading follows the
 * same order and creates each record by reflection only after checking that its class implements
 * IRDRecord. Each record read that is an RDRecord has its magic flags cleared, and any read
 * failure is logged before it is passed on, with reflection errors wrapped in IOException.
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

public class RDRecordsContainer implements IExternalizable
{
    private IRDRecord rootRecord;
    private IRDRecord[] records;
    private String topicName;

    public RDRecordsContainer(IRDRecord rootRecord, IRDRecord[] records, String topicName)
    {
        this.rootRecord = rootRecord;
        this.records = records;
        this.topicName = topicName;
    }

    /**
     * Leaves all fields null until readExternal fills them.
     */
    public RDRecordsContainer()
    {
    }

    public IRDRecord[] getRecords()
    {
        return records;
    }

    public IRDRecord getRootRecord()
    {
        return rootRecord;
    }

    public String getTopicName()
    {
        return topicName;
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException
    {
        // Only the root record is locked, so the other records are not locked while they are
        // written. Both rootRecord and records must be non-null here.
        synchronized (rootRecord)
        {
            // The topic name comes first, so it is read before any record class is loaded.
            UtilityFunctions.writeString(out, topicName);
            UtilityFunctions.writeString(out, rootRecord.getClass().getName());
            rootRecord.writeExternal(out);
            // Unlike the root, which is always present, the other records are preceded by their
            // count. For example, a root plus two records is written as the topic, the root's name
            // and data, 2, and then two name-and-data pairs.
            out.writeInt(records.length);
            for (int i = 0; i < records.length; i++)
            {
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
        topicName = UtilityFunctions.readString(in, sb);
        String className = UtilityFunctions.readString(in, sb);
        try
        {
            // The class is checked before creation, so a class that is not a record is never
            // instantiated.
            checkRecordClass(className);
            rootRecord = (IRDRecord) UtilityFunctions.createInstance(className);
            rootRecord.readExternal(in, sb);
            if (rootRecord instanceof RDRecord)
            {
                ((RDRecord) rootRecord).clearMagicFlags();
            }
        }
        catch (final IOException e)
        {
            // InvalidClassException from the check is an IOException, so it is logged and rethrown
            // unchanged. The reflection failures below are wrapped in IOException after logging.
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
        // This count is read only after the root has consumed its own data. If the root's
        // readExternal reads a different number of bytes than its writeExternal wrote, this count
        // and everything after it are read from the wrong position.
        int num = in.readInt();
        records = new IRDRecord[num];

        for (int i = 0; i < num; i++)
        {
            // The same className variable is reused for each record's class name.
            className = UtilityFunctions.readString(in, sb);
            try
            {
                checkRecordClass(className);
                records[i] = (IRDRecord) UtilityFunctions.createInstance(className);
                records[i].readExternal(in, sb);
                // Magic flags are cleared after reading, as for the root.
                if (records[i] instanceof RDRecord)
                {
                    ((RDRecord) records[i]).clearMagicFlags();
                }
            }
            catch (final IOException e)
            {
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
        // Loading with initialize set to false keeps static initializers from running before the
        // type check. The class is resolved with this class's own loader.
        Class<?> cls = Class.forName(className, false, RDRecordsContainer.class.getClassLoader());
        if (!IRDRecord.class.isAssignableFrom(cls))
        {
            throw new InvalidClassException(className, "not an IRDRecord implementation");
        }
    }
}
