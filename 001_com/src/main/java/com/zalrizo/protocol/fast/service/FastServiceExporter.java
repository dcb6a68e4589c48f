/*
 * Exposes a service object over a FAST server. Incoming request messages become method invocations
 * that run through an interceptor chain ending at the service. Setters or the three-argument
 * constructor supply the service, interface and server config. connect creates a method info
 * provider if none was set, adds a RequestListener for the request template unless that name
 * already has one, then opens a server with the collected templates and listeners.
 */
package com.zalrizo.protocol.fast.service;

import com.zalrizo.net.service.IServiceExporter;
import com.zalrizo.net.service.ServiceUtils;
import com.zalrizo.net.service.interceptor.IServiceInterceptor;
import com.zalrizo.net.service.interceptor.IServiceInterceptorChain;
import com.zalrizo.protocol.fast.FastCompositeListener;
import com.zalrizo.protocol.fast.FastListenerBase;
import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.FastServer;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.api.IFastListener;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.service.visitor.FastServiceCollectSessionAwareVisitor;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceInterfaceVisitor;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.List;

public class FastServiceExporter<MI extends IFastServiceInwardMethodInfo> implements IServiceExporter<MI>
{

    private Object service;
    private XMLData serverConfig;
    private FastServer server;
    private FastCompositeListener listeners = new FastCompositeListener();
    /**
     * Passed to the default provider in connect and to the chain built on the first request.
     */
    private IServiceInterceptor<? extends MI>[] interceptors;
    private List<FastMessageTemplate> templates = new ArrayList<FastMessageTemplate>();
    private Class<?> serviceInterface;
    
    /**
     * May be set beforehand; otherwise connect builds one from serviceInterface, which must then
     * already be set.
     */
    protected IFastServiceInwardMethodInfoProvider<MI> methodInfoProvider_;
    
    public FastServiceExporter()
    {
        super();
    }

    /**
     * T ties the service object to the interface type it is exported under.
     */
    public <T> FastServiceExporter(T service, Class <? extends T > serviceInterface,XMLData serverConfig)
    {
        this();
        this.setService(service);
        this.setServerConfig(serverConfig);
        this.setServiceInterface(serviceInterface);
    }
    
    
    public void setService(Object service)
    {
        this.service = service;
    }

    public void setServerConfig(XMLData serverConfig)
    {
        this.serverConfig = serverConfig;
    }
    
    public void setServiceInterface(Class<?> serviceInterface)
    {
        this.serviceInterface = serviceInterface;
    }

    public void setInterceptors(IServiceInterceptor<? extends MI>... interceptors)
    {
        this.interceptors = interceptors;
    }

    public void setMethodInfoProvider(IFastServiceInwardMethodInfoProvider<MI> methodInfoProvider_)
    {
        this.methodInfoProvider_ = methodInfoProvider_;
    }

    public void registerListener(FastMessageTemplate template, IFastListener listener)
    {
        registerMessageTemplate(template);
        registerListener(template.getName(), listener);
    }

    public void registerListener(String name, IFastListener listener)
    {
        listeners.registerListener(name, listener);
    }

    public void registerMessageTemplate(FastMessageTemplate template)
    {
        templates.add(template);
    }

    public void connect() throws Exception
    {
        if (methodInfoProvider_==null)
        {
            // Only this default provider gets the interceptors here; a provider set through the
            // setter does not receive them from connect.
            methodInfoProvider_ = new FastServiceInwardMethodInfoProvider(serviceInterface);
            ((FastServiceInwardMethodInfoProvider)methodInfoProvider_).setInterceptors(interceptors);
        }
       
        // An already registered listener for the request template name is kept, and no
        // RequestListener is added.
        if (!listeners.isListenerRegistered(methodInfoProvider_.getRequestMessageTemplate().getName()))
        {
            registerListener(methodInfoProvider_.getRequestMessageTemplate(), new RequestListener());
        }

        // A snapshot: templates registered after this call do not reach the server.
        FastMessageTemplate[] tempArray = templates.toArray(new FastMessageTemplate[templates.size()]);
        server = new FastServer(serverConfig, listeners, tempArray);
        server.open();
    }

    public void disconnect()
    {
        // Requires a prior connect, since server is null otherwise.
        server.closeServer();
        server = null;
    }

    public FastServer getFastServer()
    {
        return server;
    }

    /**
     * Requires methodInfoProvider_, set either by the setter or by connect.
     */
    public void accept(IFastServiceInterfaceVisitor visitor)
    {
        methodInfoProvider_.accept(visitor);
    }

    public class RequestListener extends FastListenerBase implements IFastListener
    {
        private FastServiceCollectSessionAwareVisitor collectVisitor;
        private IServiceInterceptorChain<MI> interceptorChain;
        
        @SuppressWarnings("unchecked")
        public RequestListener()
        {
            super();
            try
            {
                ServiceUtils.createProxy2(serviceInterface, methodInfoProvider_, null);
                // The visitor walks the method info provider and is notified again in
                // onSessionClosed.
                collectVisitor = new FastServiceCollectSessionAwareVisitor();
                FastServiceExporter.this.accept(collectVisitor);

            }
            catch (Exception ex)
            {
                // Construction failures are only logged; if one happens before the assignment
                // above, collectVisitor stays null.
                GlobalSystem.getLogFacility().error().write(ex);
            }
        }

        public void onSessionOpened(IFastSessionHandle handle)
        {
            GlobalSystem.getLogFacility().info().write("Client [" + handle + "] connected");
        }

        public void onSessionClosed(IFastSessionHandle handle)
        {
            GlobalSystem.getLogFacility().info().write("Client [" + handle + "] disconnected");
            collectVisitor.onSessionClosed(handle);
        }

        @SuppressWarnings("unchecked")
        protected void onMessageReceivedImpl(IFastMessage message, IFastSessionHandle handle)
        {
            if (interceptorChain==null)
            {
                // Built on the first request, after service and interceptors are in place.
                interceptorChain = ServiceUtils.createMethodInvokeService2InterceptorChain(service, FastServiceExporter.this.interceptors);
            }
                        
            try
            {
                // Turns the message into the target method info, arguments and attributes for this
                // session.
                FastServiceMethodInvocation methodInvocation  = methodInfoProvider_.getMethodInvocation(handle, message);
                // The context gives interceptors access to the session and the message; the chain
                // then runs the method with the decoded arguments.
                FastServiceInterceptorChainContext context = new FastServiceInterceptorChainContext(methodInvocation.getAttributes(), handle, message);
                ((IServiceInterceptorChain) interceptorChain).invoke(methodInvocation.getMethodInfo(), methodInvocation.getArguments(), context);
            }
            catch(Throwable t)
            {
                // Decoding and invocation failures are logged and not rethrown to the listener's
                // caller.
                GlobalSystem.getLogFacility().error().write(t);
            }
        }
    }
}
