package com.zalrizo.jms.methodinvoke.queue;

import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.jms.methodinvoke.JMSMethodInvocationRouter;
import com.zalrizo.jms.methodinvoke.JMSMethodInvocationSender;
import com.zalrizo.jms.methodinvoke.JMSObjectReference;
import com.zalrizo.util.GlobalSystem;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;

/**
 * 使用点对点JMS机制的基于异步调用的方法调用路由器。
 * <p>
 * <code>JMSQueueMethodInvocationRouter</code>是本地方法调用载体触发接收器。
 * 用来引用本地对象和可能发生的一些调用。
 * <p>
 * 本类在其中使用了两个JMS会话，其中一个负责创建发布远程对象的接受器对象，它们监听
 * 针对其处理类型的调用消息；另一个用来创建向其他远程对象发送方法调用的发送器。
 * <p>
 * 本路由器类集中管理来自其他远程对象的方法调用，它负责：
 * <ol>
 * <li>负责创建路由接受器。</li>
 * <li>负责关闭其所持有的默认JMS会话。</li>
 * </ol>
 */
public final class JMSQueueMethodInvocationRouter extends JMSMethodInvocationRouter {
    /**
     * 默认的JMS会话连接对象，所有JMS会话都从中创建。
     */
    protected QueueConnection defaultConnection_;
    /**
     * 默认的消息发送使用JMS会话。
     */
    protected QueueSession defaultSenderSession_;
    /**
     * 默认的消息接收使用的JMS会话，被用在路由对象的创建中。
     */
    protected QueueSession defaultReceiverSession_;

    /**
     * 以全局的JMS连接，创建基于消息路由器。
     *
     * @throws JMSException JMS消息异常
     */
    public JMSQueueMethodInvocationRouter() throws JMSException {
        this(GlobalSystem.getQueueConnection());
    }

    /**
     * 根据JMS连接获得默认的消息发送器以及消息接收器.
     *
     * @param defaultConnection         默认的JMS连接
     * @throws JMSException JMS消息异常
     */
    public JMSQueueMethodInvocationRouter(QueueConnection defaultConnection) throws JMSException {
        this(createSession(defaultConnection), createSession(defaultConnection));
        defaultConnection_ = defaultConnection;
    }

    /**
     * 以指定的JMS队列会话，创建基于消息路由器。
     *
     * @param defaultSession    默认的JMS队列会话
     * @throws JMSException JMS消息异常
     */
    public JMSQueueMethodInvocationRouter(QueueSession defaultSession) throws JMSException {
        this(defaultSession, defaultSession);
    }

    /**
     * 以指定的JMS队列会话，创建基于消息路由器。
     *
     * @param defaultSenderSession      默认的消息发送使用的JMS会话
     * @param defaultReceiverSession    默认的消息接收使用的JMS会话
     * @throws JMSException JMS消息异常
     */
    public JMSQueueMethodInvocationRouter(QueueSession defaultSenderSession,
                                          QueueSession defaultReceiverSession) throws JMSException {
        this.defaultSenderSession_ = defaultSenderSession;
        this.defaultReceiverSession_ = defaultReceiverSession;
    }

    /**
     * 创建方法调用发送器，必须由使用者拥有和管理。
     *
     * @return 远程对象调用发送器对象
     * @see JMSQueueMethodInvocationRouter#createMethodInvocationSender(QueueSession)
     * @see JMSQueueMethodInvocationRouter#createMethodInvocationSender(QueueConnection)
     * @see JMSQueueMethodInvocationSender
     * @throws JMSException    JMS消息异常
     */
    public final JMSMethodInvocationSender createMethodInvocationSender() throws JMSException {
        return new JMSQueueMethodInvocationSender(defaultSenderSession_, false);
    }

    /**
     * 使用指定的会话，创建方法调用发送器，必须由使用者拥有和管理。
     *
     * @param session 队列会话对象
     * @return 远程对象调用发送器对象
     * @see JMSQueueMethodInvocationRouter#createMethodInvocationSender()
     * @see JMSQueueMethodInvocationRouter#createMethodInvocationSender(QueueConnection)
     * @see JMSQueueMethodInvocationSender
     * @throws JMSException             JMS消息异常
     */
    public final JMSQueueMethodInvocationSender createMethodInvocationSender(QueueSession session)
            throws JMSException {
        return new JMSQueueMethodInvocationSender(session, false);
    }

    /**
     * 使用指定连接，创建方法调用发送器，必须由使用者拥有和管理。
     *
     * @param connection JMS连接对象
     * @return 远程对象调用发送器对象
     * @see JMSQueueMethodInvocationRouter#createMethodInvocationSender()
     * @see JMSQueueMethodInvocationRouter#createMethodInvocationSender(QueueSession)
     * @see JMSQueueMethodInvocationSender
     * @throws JMSException JMS消息异常
     */
    public final JMSQueueMethodInvocationSender createMethodInvocationSender(QueueConnection connection)
            throws JMSException {
        return new JMSQueueMethodInvocationSender(createSession(connection), true);
    }

    /**
     * @param holder                持有引用的其他对象
     * @return 远程对象引用
     * @see JMSQueueMethodInvocationRouter#register(Object,QueueSession)
     * @see JMSQueueMethodInvocationRouter#register(Object,QueueConnection)
     * @see JMSQueueMethodInvocationRouter#register(Object,Queue)
     * @see JMSQueueMethodInvocationRouter#register(Object,QueueSession,Queue)
     * @see JMSQueueMethodInvocationRouter#register(Object,QueueConnection,Queue)
     * @see JMSQueueMethodInvocationReceiver
     * @throws JMSException JMS消息异常
     */
    public final synchronized JMSObjectReference register(Object holder) throws JMSException {
        return registerReceiver(createReceiver(holder, defaultReceiverSession_, false));
    }

    /**
     * @param holder                持有引用的其他对象
     * @param session               JMS队列会话对象
     * @return 远程对象引用
     * @see JMSQueueMethodInvocationRouter#register(Object)
     * @see JMSQueueMethodInvocationRouter#register(Object,QueueConnection)
     * @see JMSQueueMethodInvocationRouter#register(Object,Queue)
     * @see JMSQueueMethodInvocationRouter#register(Object,QueueSession,Queue)
     * @see JMSQueueMethodInvocationRouter#register(Object,QueueConnection,Queue)
     * @see JMSQueueMethodInvocationReceiver
     * @throws JMSException JMS消息异常
     */
    public final synchronized JMSObjectReference register(Object holder, QueueSession session)
            throws JMSException {
        return registerReceiver(createReceiver(holder, session, false));
    }

    /**
     * @param holder                持有引用的其他对象
     * @param connection            创建队列会话的JMS连接
     * @return 远程对象引用
     * @see JMSQueueMethodInvocationRouter#register(Object)
     * @see JMSQueueMethodInvocationRouter#register(Object,QueueSession)
     * @see JMSQueueMethodInvocationRouter#register(Object,Queue)
     * @see JMSQueueMethodInvocationRouter#register(Object,QueueSession,Queue)
     * @see JMSQueueMethodInvocationRouter#register(Object,QueueConnection,Queue)
     * @see JMSQueueMethodInvocationReceiver
     * @throws JMSException JMS消息异常
     */
    public final synchronized JMSObjectReference register(Object holder, QueueConnection connection)
            throws JMSException {
        return registerReceiver(createReceiver(holder, createSession(connection), true));
    }

    /**
     * @param holder                持有引用的其他对象
     * @param queue                 JMS队列对象
     * @return 远程对象引用
     * @see JMSQueueMethodInvocationRouter#register(Object)
     * @see JMSQueueMethodInvocationRouter#register(Object,QueueSession)
     * @see JMSQueueMethodInvocationRouter#register(Object,QueueConnection)
     * @see JMSQueueMethodInvocationRouter#register(Object,QueueSession,Queue)
     * @see JMSQueueMethodInvocationRouter#register(Object,QueueConnection,Queue)
     * @see JMSQueueMethodInvocationReceiver
     * @throws JMSException JMS消息异常
     */
    public final synchronized JMSObjectReference register(Object holder, Queue queue) throws JMSException {
        return registerReceiver(createReceiver(holder, defaultReceiverSession_, false, queue));
    }

    /**
     * @param holder                持有引用的其他对象
     * @param session               JMS队列会话
     * @param queue                 JMS队列对象
     * @return 远程对象引用
     * @see JMSQueueMethodInvocationRouter#register(Object)
     * @see JMSQueueMethodInvocationRouter#register(Object,QueueSession)
     * @see JMSQueueMethodInvocationRouter#register(Object,QueueConnection)
     * @see JMSQueueMethodInvocationRouter#register(Object,Queue)
     * @see JMSQueueMethodInvocationRouter#register(Object,QueueConnection,Queue)
     * @see JMSQueueMethodInvocationReceiver
     * @throws JMSException JMS消息异常
     */
    public final synchronized JMSObjectReference register(Object holder, QueueSession session, Queue queue)
            throws JMSException {
        return registerReceiver(createReceiver(holder, session, false, queue));
    }

    /**
     * @param holder                持有引用的其他对象
     * @param connection            创建队列会话的JMS连接
     * @param queue                 JMS队列对象
     * @return 远程对象引用
     * @see JMSQueueMethodInvocationRouter#register(Object)
     * @see JMSQueueMethodInvocationRouter#register(Object,QueueSession)
     * @see JMSQueueMethodInvocationRouter#register(Object,QueueConnection)
     * @see JMSQueueMethodInvocationRouter#register(Object,Queue)
     * @see JMSQueueMethodInvocationRouter#register(Object,QueueSession,Queue)
     * @see JMSQueueMethodInvocationReceiver
     * @throws JMSException JMS消息异常
     */
    public final synchronized JMSObjectReference register(Object holder, QueueConnection connection, Queue queue)
            throws JMSException {
        return registerReceiver(createReceiver(holder, createSession(connection), true, queue));
    }

    /**
     * 关闭远程对象方法路由服务跟踪器。
     * <ol>
     * <li>调用父类方法以完成基本关闭。</li>
     * <li>如果有默认的JMS连接（默认会话由它创建），关闭默认的发送会话和接收会话。</li>
     * </ol>
     *
     * @see com.zalrizo.jms.methodinvoke.JMSMethodInvocationRouter#close()
     * @throws JMSException JMS消息异常
     */
    public final synchronized void close() throws JMSException {
        super.close();
        if (null != defaultConnection_) {
        	defaultSenderSession_.close();
            defaultReceiverSession_.close();
        }
    }

    /**
     * 使用JMS连接创建JMS队列会话，如果是ES会话则对其进行初始化。
     *
     * @param connection   JMS连接
     * @return JMS队列会话
     * @throws JMSException JMS消息异常
     */
    private final static QueueSession createSession(QueueConnection connection) throws JMSException {
        QueueSession result = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        if (result instanceof ESSession) {
            ((ESSession) result).initialize();
        }
        return result;
    }

    /**
     * 创建队列远程调用触发器接收器的实例方法。
     *
     * @param holder                持有引用的其他对象
     * @param session               JMS队列会话对象
     * @param closeSessionOnClose   如果为<code>true</code>则在<code>close</code>同时关闭会话
     * @return 双向请求-响应的接收器对象
     * @throws JMSException JMS消息异常
     */
    private final static JMSQueueMethodInvocationReceiver createReceiver(Object holder, QueueSession session,
                                                                                            boolean closeSessionOnClose)
            throws JMSException {
        return new JMSQueueMethodInvocationReceiver(holder, session, closeSessionOnClose);
    }

    /**
     * 创建队列远程调用触发器接收器的实例方法。
     *
     * @param holder                持有引用的其他对象
     * @param session               JMS队列会话对象
     * @param closeSessionOnClose   如果为<code>true</code>则在<code>close</code>同时关闭会话
     * @param queue                 JMS队列对象
     * @return 双向请求-响应的接收器对象
     * @throws JMSException JMS消息异常
     */
    private final static JMSQueueMethodInvocationReceiver createReceiver(Object holder, QueueSession session,
                                                                                            boolean closeSessionOnClose,
                                                                                            Queue queue)
            throws JMSException {
        return new JMSQueueMethodInvocationReceiver(holder, session, closeSessionOnClose, queue);
    }

}
