/*
 * Builds a client-side proxy for a service interface, whose calls are turned into FAST messages
 * and sent over a FastClient. connect() must run first. It picks or creates the method info
 * provider, collects the message templates and builds the client with the composite listener. It
 * then creates the proxy around FastServiceInvocationHandler and walks the interface with a
 * session-aware visitor before opening the client. Each proxy call builds a message and goes
 * through sendMessage, which reopens the client through open() and retries; send failures reach
 * the registered listeners, not the caller.
 */
package com.zalrizo.protocol.fast.service;

import com.zalrizo.net.service.IServiceProxyFactory;
import com.zalrizo.net.service.ServiceUtils;
import com.zalrizo.net.service.interceptor.IServiceInterceptor;
import com.zalrizo.net.service.interceptor.IServiceInterceptorChain;
import com.zalrizo.net.service.interceptor.IServiceInterceptorChainContext;
import com.zalrizo.net.service.interceptor.ServiceInterceptorChainContext;
import com.zalrizo.protocol.fast.DefaultFastMessage;
import com.zalrizo.protocol.fast.FastClient;
import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.api.IFastClient;
import com.zalrizo.protocol.fast.api.IFastListener;
import com.zalrizo.protocol.fast.service.visitor.FastServiceCollectSessionAwareVisitor;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceInterfaceVisitor;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FastServiceProxyFactory<T, MI extends IFastServiceOutwardMethodInfo>
		implements IServiceProxyFactory<T, MI>, Closeable {
	/**
	 * Number of open-and-send attempts sendMessage makes for one message.
	 */
	private static final int maxAttempts = 3;
	private Class<? extends T> serviceInterface;
	private IFastClient client;
	/**
	 * Created as ServiceCompositeListener so that session-close events reach sessionVisitor as
	 * well as the registered listeners.
	 */
	private FastServiceCompositeListener compositeListener = new ServiceCompositeListener();
	private XMLData config;
	private IServiceInterceptor<? extends MI>[] interceptors;
	/**
	 * Each new FastClient gets an array copy of this list, so a template added later is only used
	 * once open() builds a new client.
	 */
	private List<FastMessageTemplate> messageTemplates = new ArrayList<FastMessageTemplate>();
	protected IFastServiceOutwardMethodInfoProvider<MI> methodInfoProvider_;
	private FastServiceCollectSessionAwareVisitor sessionVisitor;

	public FastServiceProxyFactory() {
	}

	public FastServiceProxyFactory(Class<? extends T> serviceInterface, XMLData config) {
		setServiceInterface(serviceInterface);
		setConfig(config);
	}

	@Override
	public void setServiceInterface(Class<? extends T> serviceInterface) {
		this.serviceInterface = serviceInterface;
	}

	public void setConfig(XMLData config) {
		this.config = config;
	}

	public void registerListener(String serviceName, IFastServiceListener listener) {
		compositeListener.registerServiceListener(serviceName, listener);
	}

	public void registerListener(String name, IFastListener listener) {
		compositeListener.registerListener(name, listener);
	}

	public void setMethodInfoProvider(IFastServiceOutwardMethodInfoProvider<MI> methodInfoProvider) {
		this.methodInfoProvider_ = methodInfoProvider;
	}

	@Override
	public void setInterceptors(IServiceInterceptor<? extends MI>... interceptors) {
		this.interceptors = interceptors;
	}

	public void registerMessageTemplate(FastMessageTemplate messageTemplate) {
		messageTemplates.add(messageTemplate);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public T connect(boolean noAutoOpen) throws Exception {
		// create the default method info provider if none was set
		if (methodInfoProvider_ == null) {
			// The default provider receives the same interceptors as the proxy; a provider set
			// through setMethodInfoProvider gets none from here.
			methodInfoProvider_ = new FastServiceOutwardMethodInfoProvider(serviceInterface);
			((FastServiceOutwardMethodInfoProvider) methodInfoProvider_).setInterceptors(interceptors);
		}

		// The provider's request template is appended after any templates registered before
		// connect.
		registerMessageTemplate(methodInfoProvider_.getRequestMessageTemplate());

		FastMessageTemplate[] messageTemplates = this.messageTemplates
				.toArray(new FastMessageTemplate[this.messageTemplates.size()]);
		client = new FastClient(config, compositeListener, messageTemplates);

		FastServiceInvocationHandler invocationHandler = new FastServiceInvocationHandler();
		Object proxy = ServiceUtils.createProxy2((Class) serviceInterface, methodInfoProvider_, invocationHandler,
				interceptors);
		// The visitor is assigned before client.open(), so a session that closes after opening
		// already finds it in ServiceCompositeListener.
		sessionVisitor = new FastServiceCollectSessionAwareVisitor();
		accept(sessionVisitor);
		if (!noAutoOpen)
			client.open();
		return (T) proxy;
	}

	public synchronized void open() throws Exception {
		// A client that exists but is closed has its session closed and is then replaced by a new
		// one built from the current config, listener and template list.
		if (client == null || !client.isOpen()) {
			if (client != null)
				client.closeSession();
			FastMessageTemplate[] messageTemplates = this.messageTemplates
					.toArray(new FastMessageTemplate[this.messageTemplates.size()]);
			client = new FastClient(config, compositeListener, messageTemplates);
			client.open();
		}
	}

	/**
	 * Tries up to maxAttempts (3) times, reopening before each try. The loop stops as soon as the
	 * client is open after an attempt, so a send failure on an open client is not retried. The
	 * last exception seen is rethrown unless a later attempt sent the message.
	 */
	public synchronized void sendMessage(DefaultFastMessage message) throws Exception {
		Exception exception = null;
		for (int i = 0; i < maxAttempts; i++) {
			try {
				open();
			} catch (Exception ex) {
				GlobalSystem.getLogFacility().warning().write(ex);
				exception = ex;
			}
			// If open() threw and the client is still closed, nothing is sent and the next attempt
			// tries to reopen; after three such failures the last open exception is thrown.
			if (client.isOpen()) {
				try {
					client.sendMessage(message.getTemplate(), message, false, false);
					exception = null;
					// Listeners hear about successful sends here; failures are reported to them by
					// FastServiceInvocationHandler.
					compositeListener.sendMessageOk(message);
				} catch (Exception ex) {
					GlobalSystem.getLogFacility().warning().write(ex);
					exception = ex;
				}
			}
			if (client.isOpen())
				break;

		}
		if (exception != null)
			throw exception;
	}

	public IFastSessionHandle getSession() {
		return client != null ? client.getSession() : null;
	}

	@Override
	public void close() {
		if (client != null) {
			client.closeSession();
		}
	}

	public synchronized boolean isOpen() {
		return client != null && client.isOpen();
	}

	/**
	 * Handles every proxy call: the message is built with the session current at call time and
	 * sent through sendMessage. The method's default return value is returned whether or not the
	 * send worked, so a send error never reaches the caller.
	 */
	private class FastServiceInvocationHandler implements IServiceInterceptor<MI> {
		@Override
		public Object invoke(MI methodInfo, Object[] arguments, IServiceInterceptorChain<MI> chain,
				IServiceInterceptorChainContext context) throws Throwable {
			// Without a chain context, createMessage gets no attributes.
			Map attributes = context != null ? ((ServiceInterceptorChainContext) context).getAttributesImpl() : null;
			DefaultFastMessage message = methodInfo.createMessage(client.getSession(), arguments, attributes);
			try {
				sendMessage(message);
			} catch (RuntimeException ex) {
				compositeListener.sendMessageException(message, ex);
			} catch (Exception ex) {
				// A checked exception that the method info accepts as throwable goes to the
				// listeners unchanged; any other is wrapped in a RuntimeException first, while
				// RuntimeExceptions are passed on as they are.
				Exception notifyEx = null;
				if (methodInfo.isThrowableException(ex)) {
					notifyEx = ex;
				}
				if (notifyEx == null)
					notifyEx = new RuntimeException(ex);
				compositeListener.sendMessageException(message, notifyEx);
			}
			return methodInfo.getDefaultReturnValue();
		}
	}

	public void accept(IFastServiceInterfaceVisitor visitor) {
		methodInfoProvider_.accept(visitor);
	}

	private class ServiceCompositeListener extends FastServiceCompositeListener {
		@Override
		public void onSessionClosed(IFastSessionHandle session) {
			// The base listener is notified before the visitor.
			super.onSessionClosed(session);
			sessionVisitor.onSessionClosed(session);
		}
	}
}
