/*
 * Serializes an IRDRecord together with its topic name and restores it on read. The stream holds
 * the topic, then the record's class name, then the record's own externalized form. On read, the
 * named class is checked to implement IRDRecord before an instance is created and left to read the
 * rest of the stream.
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

/**
 * Serialization envelope used to serialize IRDRecord objects.
 */
public class RDRecordContainer implements IExternalizable
{
  private IRDRecord       record;
  private String          topicName;
  /**
   * Writes are synchronized on this object, so code that locks the same object while changing the
   * record cannot interleave with serialization. It must not be null, so containers made with the
   * no-argument constructor can only be read into.
   */
  private Object          lockObject;
  
  public RDRecordContainer(IRDRecord rec, String topic, Object lockObject)
  {
    this.record = rec;
    this.topicName = topic;
    this.lockObject = lockObject;
  }
  
  /**
   * Used for deserialization; readExternal fills in the fields.
   */
  public RDRecordContainer()
  {
    
  }
  
  public IRDRecord getRecord()
  {
    return record;
  }
  
  public String getTopicName()
  {
    return topicName;
  }

  /**
   * The write order must match readExternal: topic, class name, then record body.
   */
  public void writeExternal(ObjectOutput output) throws IOException
  {
    synchronized (lockObject)
    {
      UtilityFunctions.writeString(output, topicName);
      UtilityFunctions.writeString(output, record.getClass().getName());
      record.writeExternal(output);
    }
  }

  /**
   * Error text gathered while reading goes into a buffer that is then discarded.
   */
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
  {
      readExternal(input, new StringBuilder());
  }
  
  /**
   * errBuf collects error text from the string and record readers. Reflection failures are logged
   * and rethrown as IOException. IOException and ClassNotFoundException, including the
   * InvalidClassException thrown by checkRecordClass, are logged and rethrown unchanged.
   */
  public void readExternal(ObjectInput input, StringBuilder errBuf) throws IOException, ClassNotFoundException
  {
    topicName = UtilityFunctions.readString(input, errBuf);
    String recClassName = UtilityFunctions.readString(input, errBuf);
    
    try
    {
      checkRecordClass(recClassName);
      record = (IRDRecord)UtilityFunctions.createInstance(recClassName);
      record.readExternal(input, errBuf);
      
      // reset magic flags after the record has been read
      if (record instanceof RDRecord) {
          ((RDRecord)record).clearMagicFlags();
      }
    }
    catch (IOException e)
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

  /**
   * Loads the class without running its static initializer, using the thread's context class
   * loader or, if there is none, this class's own loader. A class that is not an IRDRecord is
   * therefore rejected before any instance is created.
   */
  private static void checkRecordClass(String className) throws ClassNotFoundException, InvalidClassException
  {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null)
      loader = RDRecordContainer.class.getClassLoader();
    Class<?> cls = Class.forName(className, false, loader);
    if (!IRDRecord.class.isAssignableFrom(cls))
      throw new InvalidClassException(className, "not an IRDRecord implementation");
  }

  /**
   * Shows only the record's name, or "null" before a record has been read.
   */
  public String toString() {
      return "RDRecordContainer[record=" + (record == null ? "null" : record.getName()) + "; topic=" + topicName + "]";
  }
}
