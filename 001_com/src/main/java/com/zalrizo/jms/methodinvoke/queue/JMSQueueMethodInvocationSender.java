/*
 * Queue transport for method invocation senders. Construction creates a temporary queue as this
 * sender's own reply destination, listens on it so replies reach the inherited onMessage, and
 * opens an unbound sender that names the target queue on each send. Events go to the ES provider
 * as they are and to other providers wrapped in an ObjectMessage, matching how onMessage unwraps
 * replies.
 */
package com.zalrizo.jms.methodinvoke.queue;

import com.zalrizo.jms.methodinvoke.JMSMethodInvocationEvent;
import com.zalrizo.jms.methodinvoke.JMSMethodInvocationSender;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

/**
 * 使用队列的远程对象方法触发发送器。<p>
 * <p>
 * 通过JMS队列发送方法调用事件，并在自己的临时队列上接收返回结果。
 */
public final class JMSQueueMethodInvocationSender extends JMSMethodInvocationSender {
    /**
     * 队列会话接收器。
     */
    private QueueReceiver receiver;
    /**
     * 队列会话发送器。
     */
    private QueueSender sender;
    /**
     * 用来创建基本队列目的地。
     */
    private QueueSession session;


    /**
     * 创建队列远程对象的发送器，本类拥有一个自己的临时队列目的地，
     * 在创建对象过程中：
     * <ol>
     * <li>创建临时队列作为目的地。</li>
     * <li>在该队列上创建接收器并注册本对象为消息监听器。</li>
     * <li>创建队列消息发送器。</li>
     * </ol>
     *
     * @param session     JMS队列会话对象
     * @param closeSessionOnClose    为<code>true</code>同时关闭会话
     * @throws JMSException      JMS消息异常
     */
    JMSQueueMethodInvocationSender(QueueSession session,
                                             boolean closeSessionOnClose)
        throws JMSException {
        // The temporary queue becomes the inherited destination, so every reply-to reference
        // created by this sender points at it.
        super(session.createTemporaryQueue(), closeSessionOnClose);
        Queue target = (Queue) getTargetDestination();
        this.session = session;
        receiver = this.session.createReceiver(target);
        receiver.setMessageListener(this);
        // The sender is unidentified (null queue), so each send must pass its destination queue,
        // which may differ from call to call.
        sender = this.session.createSender(null);
    }

    /**
     * 方法调用发送器的关闭。
     * <p>
     * 方法执行过程中将：
     * <ol>
     * <li>调用父类的关闭方法。</li>
     * <li>关闭消息接收器。</li>
     * <li>关闭消息发送器。</li>
     * <li>如果创建时指定了关闭会话，同时关闭会话。</li>
     * </ol>
     * </p>
     *
     * @see com.zalrizo.jms.methodinvoke.JMSMethodInvocationSender#close()
     * @throws JMSException JMS消息异常
     */
    public final synchronized void close() throws JMSException {
        // The inherited close runs first, then the receiver stops listening before the sender and,
        // when owned, the session are closed.
        super.close();
        receiver.close();
        sender.close();
        if (closeSessionOnClose_) {
            session.close();
        }
    }

    /**
     * @see JMSMethodInvocationSender#sendInvocationEvent(JMSMethodInvocationEvent,javax.jms.Destination)
     */
    protected final void sendInvocationEvent(JMSMethodInvocationEvent event, Destination destination) throws JMSException {
        Queue queue = (Queue) destination;
        // The same flag decides the unwrapping in onMessage, so requests and replies use the same
        // message form.
        if(isJMSProviderES_) {
            sender.send(queue, event);
        } else {
            sender.send(queue, session.createObjectMessage(event));
        }
    }

}
