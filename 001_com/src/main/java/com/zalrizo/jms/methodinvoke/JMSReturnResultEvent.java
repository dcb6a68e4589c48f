/*
 * Reply event sent back for a remote method call, carrying the caller's reply-to reference, the
 * method name and the result object or thrown exception. The invocation side builds it from the
 * JMSMethodInvocationEvent it answered, and the sender's onMessage reads
 * getReference().getRequestId() to find the waiting caller. writeExternal and readExternal handle
 * the fields in the same order: reference fields, method name, then result.
 */
package com.zalrizo.jms.methodinvoke;

import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * <code>JMSReturnResultEvent</code>提供了通用的JMS消息体声明，是通用的JMS消息体异步返回对象。
 */
public final class JMSReturnResultEvent extends ESEventBase {
    /**
     * 返回应答的目标JMS目的地。
     */
    private JMSObjectReference reference;
    /**
     * 返回应答的目标方法名称。
     */
    private String methodName;
    /**
     * 待返回应答数据。
     */
    private Object result;

    /**
     * 提供本类被反序列化时必须的无参数构造方法。
     */
    public JMSReturnResultEvent() {
        // Leaves all fields null until readExternal fills them.
        super();
    }

    /**
     * 根据方法调用事件以及返回结果数据构造一个JMS消息。
     *
     * @param event 触发远程对象返回的事件
     * @param result 方法调用返回数据
     */
    JMSReturnResultEvent(JMSMethodInvocationEvent event, Object result) {
        super();
        // Copies the reply-to reference so the request id arrives back unchanged at the caller
        // that sent the invocation.
        this.reference = event.getReplyToReference();
        this.methodName = event.getMethodInvocation().getMethodName();
        this.result = result;
    }

    /**
     * 提供本类被序列化的必要扩展方法。
     *
     * @param output    输出序列化控制句柄
     * @throws IOException IO操作异常
     */
    public final void writeExternal(ObjectOutput output) throws IOException {
        // The reference must be non-null here, so only events built from an invocation event that
        // had a reply-to reference can be written.
        reference.writeExternal(output);
        UtilityFunctions.writeString(output, methodName);
        output.writeObject(result);
    }

    /**
     * 提供被反序列化的必要扩展方法。
     *
     * @param input     被反序列化的输入源
     * @param sb        反序列化过程中使用的字符串缓冲
     * @throws IOException IO操作异常
     * @throws ClassNotFoundException 类型未找到异常
     */
    public final void readExternal(ObjectInput input, StringBuilder sb) throws IOException, ClassNotFoundException {
        // A new reference is created before reading, because deserialization starts from the
        // no-argument constructor.
        reference = new JMSObjectReference();
        reference.readExternal(input, sb);
        methodName = UtilityFunctions.readString(input, sb);
        // The result is read last, matching the order in writeExternal.
        result = input.readObject();
    }

    /**
     * 返回远程对象引用。
     *
     * @return JMS消息远程对象引用
     */
    final JMSObjectReference getReference() {
        return reference;
    }

    /**
     * 返回远程对象操作的激活方法名称。
     *
     * @return 远程对象操作的激活方法名称
     */
    final String getMethodName() {
        return methodName;
    }

    /**
     * 返回远程对象操作执行返回的结果数据。
     *
     * @return JMS消息体数据内容
     */
    final Object getResult() {
        return result;
    }

}
