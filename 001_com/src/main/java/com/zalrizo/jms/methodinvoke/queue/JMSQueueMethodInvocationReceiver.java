package com.zalrizo.jms.methodinvoke.queue;

import com.zalrizo.jms.methodinvoke.JMSMethodInvocationReceiver;
import com.zalrizo.jms.methodinvoke.JMSReturnResultEvent;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

/**
 * 使用队列的远程对象方法触发接收器。 <p>
 *  <p>
 *   远程对象方法触发接收器用于被方法调用器在发布远程对象时创建，用以接收
 * 远程方法调用操作并触发被隐藏的对象方法的运行。
 *  <p>
 * <p>
 * <code>JMSQueueMethodInvocationReceiver</code>是JMS队列的远程触发接收器
 * 子类，通过JMS队列接收方法调用并发送应答。
 */
public final class JMSQueueMethodInvocationReceiver extends JMSMethodInvocationReceiver {
    /**
     * 消息接收器。
     */
    private QueueReceiver receiver;
    /**
     * 消息发送器。
     */
    private QueueSender sender;
    /**
     * 持有的JMS中的队列会话。
     */
    private QueueSession session;


    /**
     * 以指定的持有其他对象的默认方式和指定的JMS队列会话创建一个队列远程方法触发器。
     *  远程方法触发器对象规程:
     * <ol>
     * <li>创建临时队列。</li>
     * <li>创建队列消息接收器。</li>
     * <li>创建队列消息发送器。</li>
     * </ol>
     *
     * @param holder     引用持有的其他对象
     * @param session    JMS队列会话
     * @param closeSessionOnClose  如果为<code>true</code>表示在{@link #close()}方法被
     *                             调用时同时关闭队列会话
     * @throws JMSException JMS消息异常
     */
    protected JMSQueueMethodInvocationReceiver(Object holder,
                                               QueueSession session,
                                               boolean closeSessionOnClose)
        throws JMSException {
        this(holder, session, closeSessionOnClose, null);
    }

    /**
     * 以指定的持有其他对象的默认方式和指定的JMS队列会话创建一个队列远程方法触发器。
     *  远程方法触发器对象规程:
     * <ol>
     * <li>未指定队列时创建临时队列。</li>
     * <li>创建队列消息接收器。</li>
     * <li>创建队列消息发送器。</li>
     * </ol>
     *
     * @param holder     引用持有的其他对象
     * @param session    JMS队列会话
     * @param closeSessionOnClose  如果为<code>true</code>表示在{@link #close()}方法被
     *                             调用时同时关闭队列会话
     * @param queue      指定队列，为<code>null</code>时使用临时队列
     * @throws JMSException JMS消息异常
     */
    protected JMSQueueMethodInvocationReceiver(Object holder,
                                               QueueSession session,
                                               boolean closeSessionOnClose,
                                               Queue queue)
        throws JMSException {
        // The queue passed up becomes the published reference's destination; a temporary one is
        // made from this session when none is given.
        super(holder,
                null == queue ? session.createTemporaryQueue() : queue,
                closeSessionOnClose);
        this.session = session;
        // Listens on the same queue the reference advertises to callers.
        Queue target = (Queue) getReference().getDestination();
        receiver = this.session.createReceiver(target);
        receiver.setMessageListener(this);
        // replies name their queue in send(); only the ES provider needs a queue here
        sender = this.session.createSender(isJMSProviderES_ ? target : null);
    }

    /**
     * 关闭本远程方法触发接收器：
     * <ol>
     * <li>关闭消息接收器，停止接收消息。</li>
     * <li>关闭消息发送器。</li>
     * <li>如果创建时指定了关闭会话，同时关闭会话。</li>
     * </ol>
     *
     * @throws JMSException JMS消息异常
     * @see com.zalrizo.jms.methodinvoke.JMSMethodInvocationReceiver#close()
     */
    protected final void close() throws JMSException {
        // close a queue reference
        receiver.close();
        // The receiver is closed first, so no new calls arrive while the sender and session close.
        sender.close();
        if (closeSessionOnClose_) {
            session.close();
        }
    }

    /**
     * 队列远程方法触发器的返回应答处理。 <p>
     *  对ES提供者直接发送事件，否则将事件包装为对象消息后发送。
     *
     * @param result  方法调用所返回的结果
     * @param reply   目标JMS目的地
     * @throws JMSException JMS消息异常
     * @see JMSMethodInvocationReceiver#dispatchReply(JMSReturnResultEvent,Destination)
     */
    protected final void dispatchReply(JMSReturnResultEvent result, Destination reply)
        throws JMSException {
        // The reply destination must be a Queue, otherwise this cast throws ClassCastException.
        Queue queue = (Queue) reply;
        // Must mirror the sender's onMessage: the ES provider takes the event as the message
        // itself, others need an ObjectMessage.
        if (isJMSProviderES_) {
            sender.send(queue, result);
        } else {
            sender.send(queue, session.createObjectMessage(result));
        }
    }

}
