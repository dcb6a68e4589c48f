/*
 * Sends remote method invocation events over JMS and pairs asynchronous replies with the callers
 * waiting for them. A synchronous call builds an event whose reply-to reference holds this
 * sender's own destination and a fresh request id. It parks a MethodInvoker under that id in
 * pendingInvokers and blocks in it until onMessage delivers the matching JMSReturnResultEvent or
 * the timeout expires. Subclasses own the actual transport by implementing sendInvocationEvent and
 * registering this object as the message listener on the destination passed to the constructor.
 */
package com.zalrizo.jms.methodinvoke;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.util.GlobalSystem;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

/**
 * 使用异步发送模型的方法调用消息消费者类。<p>
 * <p>
 * 负责发送方法调用事件，并监听等待方法调用返回结果事件。
 */
public abstract class JMSMethodInvocationSender implements MessageListener {
    /**
     * 使用无限等待超时时间时的预定义常量。
     *
     */
    public static final long INFINITE_TIMEOUT = 0;

    /**
     * 指示当客户端关闭时是否同时关闭其持有的JMS会话，是JMS会话持有方式的不同表现形式。
     */
    protected boolean closeSessionOnClose_;
    /**
     * 目标JMS提供者是否为ES提供者的标识。
     */
    protected boolean isJMSProviderES_;

    /**
     * 消息目的地。
     */
    private Destination destination;
    /**
     * 挂起的方法触发器，注意在此使用了同步容器。
     */
    private Map pendingInvokers;

    /**
     * 回调序列号计数。
     */
    private int callbackCounter;

    /**
     * 由子类初始化使用的带参数的构造方法，在此初始化了本类十分关键的成员变量。
     *
     * @param destination      目标
     * @param closeSessionOnClose 如果为<code>true</code>则在<code>close</code>同时关闭会话
     */
    protected JMSMethodInvocationSender(Destination destination, boolean closeSessionOnClose) {
        // Decided once from the destination type; onMessage relies on it to choose between casting
        // the message directly and unwrapping an ObjectMessage.
        isJMSProviderES_ = destination instanceof ESTopic;
        closeSessionOnClose_ = closeSessionOnClose;
        // Written by calling threads and emptied by the listener thread or by a timed-out
        // MethodInvoker, so access is synchronized. HashMap rounds the capacity of 53 up to 64,
        // and a load factor of 1.0 delays resizing until more than 64 calls are pending.
        pendingInvokers = Collections.synchronizedMap(new HashMap(53, (float) 1.0));
        this.destination = destination;
    }

    /**
     * 调用异步发送远程对象方法的通用JMS消息。
     *
     * @param ref           远程对象引用
     * @param method        操作方法
     * @param arguments     参数类型数组
     * @param values        参数值数组
     * @throws JMSException JMS消息异常
     */
    public final void invokeAsynchronousMethod(JMSObjectReference ref,
                                               String method,
                                               Class[] arguments,
                                               Serializable[] values)
        throws JMSException {
        // The event is built without a reply reference and nothing is put in pendingInvokers, so
        // the call returns as soon as the event is sent to the target's destination.
        sendInvocationEvent(createMethodInvocationEvent(ref, method, arguments, values),
                ref.getDestination());
    }

    /**
     * 同步调用远程对象方法，无限等待返回结果。
     *
     * @param ref           远程对象引用
     * @param method        操作方法
     * @param arguments     参数类型数组
     * @param values        参数值数组
     * @return 返回结果
     * @throws JMSException JMS消息异常
     * @throws Throwable    远程调用的方法引发的异常
     */
    public final Object invokeSynchronousMethod(JMSObjectReference ref,
                                                String method,
                                                Class[] arguments,
                                                Serializable[] values)
        throws JMSException, Throwable {
        try {
            // INFINITE_TIMEOUT (0) makes the wait loop run until a reply arrives, so the timeout
            // exception is not expected from this path.
            return invokeSynchronousMethod(ref, method, arguments, values, INFINITE_TIMEOUT);
        } catch (JMSInvokeTimeoutException e) {
            // This shall *NEVER* happen;
            return null;
        }
    }

    /**
     * 调用异步发送远程对象方法的通用JMS消息，用于调用需要返回结果的方法。
     *
     * @param ref           远程对象引用
     * @param method        操作方法
     * @param arguments     参数类型数组
     * @param values        参数值数组
     * @param timeout       调用超时时间，等于零表示无限等待，小于零表示异步调用且不等待结果
     * @return 返回结果
     * @throws JMSException JMS消息异常
     * @throws Throwable    远程调用的方法引发的异常
     */
    public final Object invokeSynchronousMethod(JMSObjectReference ref,
                                                String method,
                                                Class[] arguments,
                                                Serializable[] values,
                                                long timeout)
        throws JMSInvokeTimeoutException, JMSException, Throwable {
        Object result;
        // A negative timeout turns the call into fire-and-forget, so the result is always null.
        if (timeout < 0) {
            invokeAsynchronousMethod(ref, method, arguments, values);
            result = null;
        } else {
            // The reply-to reference points back at this sender's destination, where onMessage
            // listens, and carries the id used as the map key below.
            JMSMethodInvocationEvent event =
                createMethodInvocationEvent(ref, method, arguments, values, createCallbackRef());
            MethodInvoker invoker = new MethodInvoker();
            Integer requestId = new Integer(event.getReplyToReference().getRequestId());
            // Registration happens before sending, so a reply that comes back quickly still finds
            // its invoker.
            pendingInvokers.put(requestId, invoker);
            // Returns once a reply has been recorded; on timeout it removes the map entry itself
            // and throws JMSInvokeTimeoutException.
            invoker.sendMethod(event, requestId, timeout);
            // A Throwable delivered as the result is rethrown to the caller, which is how an
            // exception raised by the remote method surfaces here; any other value, including
            // null, is returned.
            if (invoker.getResult() instanceof Throwable) {
                throw (Throwable) invoker.getResult();
            } else {
                result = invoker.getResult();
            }
        }
        return result;
    }

    /**
     * 关闭本客户端。关闭后，客户端不能被再次使用。
     *
     * @throws JMSException JMS消息异常
     */
    public synchronized void close() throws JMSException {
    }

    /**
     * 接收异步返回结果的JMS消息事件。
     */
    public final void onMessage(Message message) {
        try {
            JMSReturnResultEvent event;
            if (isJMSProviderES_) {
                event = (JMSReturnResultEvent)message;
            } else {
                event = (JMSReturnResultEvent)((ObjectMessage) message).getObject();
            }
            try {
                Integer requestId = new Integer(event.getReference().getRequestId());
                // Removing rather than reading pairs each request id with at most one reply. Null
                // means that no caller is waiting, for example because its invoker already timed
                // out and removed itself.
                MethodInvoker invoker = (MethodInvoker)pendingInvokers.remove(requestId);
                if (null != invoker) {
                    invoker.onReturnResult(event.getResult());
                } else {
                    GlobalSystem.getLogFacility().warning().write("Unpaired ReturnResultEvent arrived for "
                        + requestId + ", method=" + event.getMethodName());
                }
            } catch (Throwable e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        } catch (JMSException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
    }

    /**
     * 发送远程对象方法调用的JMS事件消息，本方法由子类实现。
     *
     * @param event         方法调用事件
     * @param destination   目标
     * @throws JMSException JMS消息异常
     */
    protected abstract void sendInvocationEvent(JMSMethodInvocationEvent event,
                                                Destination destination)
        throws JMSException;

    /**
     * 创建一个异步的方法调用事件。
     *
     * @param ref           远程对象引用
     * @param method        操作方法
     * @param arguments     参数类型数组
     * @param values        参数值数组
     * @return 方法调用事件
     */
    protected final JMSMethodInvocationEvent createMethodInvocationEvent(JMSObjectReference ref,
                                                                         String method,
                                                                         Class[] arguments,
                                                                         Serializable[] values) {
        return new JMSMethodInvocationEvent(createMethodInvocation(ref, method, arguments, values));
    }

    /**
     * 创建一个同步的基于回调事件的方法调用事件。
     *
     * @param ref               远程对象引用
     * @param method            操作方法
     * @param arguments         参数类型数组
     * @param values            参数值数组
     * @param replyToReference  返回应答的目标JMS目的地
     * @return 方法调用事件
     */
    protected final JMSMethodInvocationEvent createMethodInvocationEvent(JMSObjectReference ref,
                                                                         String method,
                                                                         Class[] arguments,
                                                                         Serializable[] values,
                                                                         JMSObjectReference replyToReference) {
        return new JMSMethodInvocationEvent(createMethodInvocation(ref, method, arguments, values),
                replyToReference);
    }

    /**
     * 创建一个方法调用表示体对象。
     *
     * @param ref           远程对象引用
     * @param method        操作方法
     * @param arguments     参数类型数组
     * @param values        参数值数组
     * @return 方法调用表示体对象
     */
    protected final JMSMethodInvocation createMethodInvocation(JMSObjectReference ref,
                                                               String method,
                                                               Class[] arguments,
                                                               Serializable[] values) {
        return new JMSMethodInvocation(ref, method, arguments, values);
    }

    /**
     * 创建一个新的回调对象引用
     *
     * @return  回调对象引用
     */
    final synchronized JMSObjectReference createCallbackRef() {
        // Ids start at 1, so they differ from REQUEST_ID_NOT_APPLICABLE (0). The lock gives
        // concurrent callers distinct ids.
        return new JMSObjectReference(destination, ++callbackCounter);
    }

    /**
     * 返回目标目的地。
     *
     * @return 目标目的地
     */
    protected final Destination getTargetDestination() {
        return destination;
    }

    /**
     * 单次同步方法调用的等待器，负责发送调用事件并等待返回结果或超时。
     */
    private class MethodInvoker {
        /**
         * Guarded by this invoker's monitor; once true, later replies are ignored and the wait
         * loop ends.
         */
        private boolean replied;
        private Object result;

        final Object getResult() {
            return result;
        }

        final synchronized void sendMethod(JMSMethodInvocationEvent event,
                                           Integer requestId,
                                           long timeout)
            throws JMSInvokeTimeoutException, JMSException {
            // The send happens while this monitor is held. onReturnResult is also synchronized, so
            // a fast reply cannot be recorded until wait releases the lock, and its notify is not
            // lost.
            sendInvocationEvent(event, event.getMethodInvocation().getTargetReference().getDestination());
            // msCount is the start time, and ms is the elapsed milliseconds, which stays 0 for an
            // infinite wait.
            long msCount = System.currentTimeMillis(), ms = 0;
            do {
                try {
                    // The wait waits only for the time that is left. With timeout 5000, a wakeup
                    // after 1200 ms without a reply makes the next wait 3800 ms, while timeout 0
                    // passes 0, which Object.wait treats as no limit.
                    wait(timeout > INFINITE_TIMEOUT ? timeout - ms : INFINITE_TIMEOUT);
                } catch (InterruptedException e) {
                }
                ms = timeout > INFINITE_TIMEOUT ? System.currentTimeMillis() - msCount : INFINITE_TIMEOUT;
            } while (!replied && (timeout <= INFINITE_TIMEOUT || ms < timeout));
            if (!replied) {
                // Dropping the entry makes a later reply for this id go to the unpaired warning in
                // onMessage.
                pendingInvokers.remove(requestId);
                // Setting replied covers a reply that onMessage has already taken from the map and
                // is blocked waiting to deliver, because onReturnResult will then discard it.
                replied = true;
                throw new JMSInvokeTimeoutException(event.getMethodInvocation(), timeout);
            }
        }

        final synchronized void close() {
            replied = true;
            notifyAll();
        }

        final synchronized void onReturnResult(Object result) {
            // Only the first result is stored and signalled.
            if (!replied) {
                replied = true;
                this.result = result;
                notify();
            }
        }
    }

}
