/*
 * Immutable value holding a JMS destination and an optional request id, used both as the address
 * of a remote object and as the reply-to key for synchronous calls. Its serialized form is the
 * destination object followed by the int request id, and that form is shared by writeExternal,
 * Java serialization through writeObject/readObject, and the binary and hex encodings. bytesValue
 * and stringValue compute that encoding lazily and cache it, and valueOf rebuilds a reference from
 * either form. Equality and hashing use both fields.
 */
package com.zalrizo.jms.methodinvoke;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IExternalizable;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import javax.jms.Destination;
import javax.jms.Queue;
import javax.jms.Topic;

/**
 * <code>JMSObjectReference</code>类是远程对象引用值类，封装了如何访问远程对象的信息。
 * <p>
 * 在提供了远程对象引用的可序列化后，也实现了<code>IExternalizable</code>接口。
 */
public final class JMSObjectReference implements IExternalizable, Cloneable {
    /**
     * 无请求序列号时预定义的常量。
     */
    public static final int REQUEST_ID_NOT_APPLICABLE = 0;

    /**
     * 16进制字符串形式的缓存。
     */
    private transient String stringCache;
    /**
     * 二进制形式的缓存。
     */
    private transient byte[] bytesCache;
    /**
     * 远程对象的JMS目的地。
     */
    private Destination destination;
    /**
     * 序列请求ID，用于标识方法返回操作所属的操作标识，仅仅提供回掉方法调用使用。
     */
    private int requestId;

    /**
     * 构造远程对象引用。
     */
    public JMSObjectReference() {
    }

    /**
     * 构造远程对象引用。
     *
     * @param destination   远程对象目的地
     */
    public JMSObjectReference(Destination destination) {
        // Plain object references use REQUEST_ID_NOT_APPLICABLE; only the package-private
        // constructor sets a real id.
        this(destination, REQUEST_ID_NOT_APPLICABLE);
    }

    /**
     * 构造远程对象引用，包含JMS目的地和操作请求序列号。
     *
     * @param destination   远程对象方法操作入列目的地
     * @param requestId     操作请求序列号
     */
    JMSObjectReference(Destination destination, int requestId) {
        this.destination = destination;
        this.requestId = requestId;
    }

    /**
     * 判断是不是使用主题访问远程对象。
     *
     * @return 为<code>true</code>则从主题访问
     */
    public final boolean isTopicReferenceType() {
        return destination instanceof Topic;
    }

    /**
     * 判断是不是使用队列访问远程对象。
     *
     * @return  为<code>true</code>则从队列访问
     */
    public final boolean isQueueReferenceType() {
        return destination instanceof Queue;
    }

    /**
     * 返回消息目的地对象。
     *
     * @return 消息目的地对象
     */
    public final Destination getDestination() {
        return destination;
    }


    /**
     *  获取请求序列号
     *
     * @return 请求序列号
     */
    final int getRequestId() {
        return requestId;
    }

    /**
     * @see IExternalizable#writeExternal(ObjectOutput)
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        // Field order here defines the wire format; readExternal must read in the same order.
        output.writeObject(destination);
        output.writeInt(requestId);
    }

    /**
     * @see IExternalizable#readExternal(ObjectInput)
     */
    public void readExternal(ObjectInput input) throws IOException , ClassNotFoundException {
        // Delegates with a fresh buffer, which this class's reading does not use.
        readExternal(input, new StringBuilder());
    }

    /**
     * @see IExternalizable#readExternal(ObjectInput,java.lang.StringBuilder)
     */
    public void readExternal(ObjectInput input, StringBuilder sb) throws IOException , ClassNotFoundException {
        destination = (Destination)input.readObject();
        requestId = input.readInt();
    }

    /**
     * 返回远程对象引用的XML表示数据类。
     *
     * @return XML数据类对象
     */
    public final XMLData toXMLData() {
        // Starts from an empty RemoteObjectReference element and adds the attributes through the
        // overload below.
        return toXMLData(XMLData.valueOf("<?xml version=\"1.0\"?>\n<RemoteObjectReference/>"));
    }

    /**
     * 返回远程对象引用的XML表示数据类。
     *
     * @param xmlData XML数据类对象
     * @return XML数据类对象
     */
    public final XMLData toXMLData(XMLData xmlData) {
        xmlData.setAttributeValue("destination", UtilityFunctions.objectToString(destination));
        xmlData.setAttributeValue("requestId", requestId);
        return xmlData;
    }

    /**
     * 返回该远程对象引用对象特征字符串描述。
     *
     * @return 该远程对象引用对象特征字符串描述
     */
    public final String toString() {
        // An id of 0 is left out, giving "dest=X" for a plain reference and "dest=X, requestId=3"
        // for a callback reference.
        if (requestId == REQUEST_ID_NOT_APPLICABLE)
            return "dest=" + destination;
        else
            return "dest=" + destination + ", requestId=" + requestId;
    }

    /**
     * 将远程对象引用的二进制表现形式打印成16进制字符串。
     *
     * @return 16进制字符串形式
     * @throws IOException IO操作异常
     */
    public final String stringValue() throws IOException {
        // Double-checked: the unsynchronized test skips locking once the cache is filled, and the
        // second test stops two threads from both encoding.
        if (null == stringCache) {
            synchronized (this) {
                if (null == stringCache) {
                    // The hex string is derived from the cached binary form, so both caches
                    // describe the same bytes.
                    stringCache = UtilityFunctions.bytesToHexString(bytesValue());
                }
            }
        }
        return stringCache;
    }

    /**
     * 返回远程对象引用的二进制表现形式。
     *
     * @return 二进制
     * @throws IOException IO操作异常
     */
    public final byte[] bytesValue() throws IOException {
        if (null == bytesCache) {
            synchronized (this) {
                if (null == bytesCache) {
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    // The bytes include the ObjectOutputStream header, which is what the
                    // ObjectInputStream in valueOf(byte[]) expects.
                    ObjectOutputStream oos = new ObjectOutputStream(bao);
                    writeExternal(oos);
                    // Flushing before toByteArray ensures the buffered block data is in the array.
                    oos.flush();
                    bytesCache = bao.toByteArray();
                    oos.close();
                    bao.close();
                }
            }
        }
        return bytesCache;
    }

    /**
     * 生成远程对象引用。
     *
     * @param referenceAsString 远程对象引用描述16进制字符串
     * @return 远程对象引用
     */
    public final static JMSObjectReference valueOf(String referenceAsString) {
        // Inverse of stringValue: hex text to bytes, then decoded by the byte overload.
        return valueOf(UtilityFunctions.hexStringToBytes(referenceAsString));
    }

    /**
     * 从二进制格式中创建远程对象引用。
     *
     * @param bytes 远程对象引用描述二进制格式
     * @return 远程对象引用
     */
    public final static JMSObjectReference valueOf(byte[] bytes) {
        // Failures are logged and null is returned, so callers must check for null rather than
        // catch an exception.
        try {
            ByteArrayInputStream bai = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bai);
            JMSObjectReference value = new JMSObjectReference();
            value.readExternal(ois, new StringBuilder());
            ois.close();
            bai.close();
            return value;
        } catch (IOException e) {
            GlobalSystem.getLogFacility().error().write(e);
        } catch (ClassNotFoundException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        return null;
    }

    /**
     * 返回哈希值。
     *
     * @return 该远程对象引用的哈希值，综合考虑了目的地和请求序列号
     * @see Object#hashCode()
     */
    public final int hashCode() {
        // Uses the same two fields as equals, so equal references hash alike; a null destination
        // throws NullPointerException here.
        return getClass().hashCode() ^ requestId ^ destination.hashCode();
    }

    /**
     * 覆盖了<code>Object</code>类的实现，实现了基于属性的比较。
     *
     * @param obj  用来比较的引用
     * @return <code>true</code>如果两个实例具有相同的属性
     * @see Object#equals(Object)
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else {
            if (obj instanceof JMSObjectReference) {
                JMSObjectReference ref = (JMSObjectReference) obj;
                // The destination of the argument is dereferenced, so a reference with a null
                // destination fails here.
                return requestId == ref.requestId &&
                    ref.destination.equals(destination);
            } else {
                return false;
            }
        }
    }

    /**
     * 复制一个远程对象的拷贝。
     *
     * @return 拷贝对象
     * @see Object#clone()
     */
    public Object clone() {
        JMSObjectReference reference = null;
        try {
            reference = (JMSObjectReference) super.clone();
            // The byte cache is copied so the clone owns its own array; destination and the cached
            // String are shared.
            if (null != bytesCache) {
                reference.bytesCache = Arrays.copyOf(bytesCache, bytesCache.length);
            }
        } catch (CloneNotSupportedException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        return reference;
    }

    /**
     * 使用自定义的序列化方式，定制控制子类序列化。
     *
     * @param stream    输入流
     * @throws IOException              IO操作异常
     * @throws ClassNotFoundException   类型未找到异常
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        // Routes Java serialization through the same format as readExternal, so both paths read
        // the same bytes.
        readExternal((ObjectInput)stream, new StringBuilder());
    }

    /**
     * 使用自定义的序列化方式，定制控制子类序列化。
     *
     * @param stream    输出流
     * @throws IOException IO操作异常
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        // Mirrors readObject so plain Java serialization writes the external format.
        writeExternal((ObjectOutput)stream);
    }

}
