/*
 * Server-side interceptor that swaps objects returned by return-remote methods for numeric ids,
 * and later routes incoming calls addressed to those ids back to the objects. invoke runs the rest
 * of the chain and passes the result through getServiceId, which keeps a two-way map between
 * objects and random non-negative ids under a lock. registerRemoteClass builds one
 * CallRemoteMethodInfoProvider per remote interface, keyed by its simple name. registerListeners
 * then adds a MessageListener per template plus a status listener. A MessageListener decodes the
 * call, reads the serviceId attribute recorded by RemoteServiceInwardInterceptor, looks up the
 * object and runs the provider's chain against it.
 */
package com.zalrizo.protocol.fast.service.sync.returnremote;

import com.zalrizo.net.service.ServiceUtils;
import com.zalrizo.net.service.interceptor.IServiceInterceptor;
import com.zalrizo.net.service.interceptor.IServiceInterceptorChain;
import com.zalrizo.net.service.interceptor.IServiceInterceptorChainContext;
import com.zalrizo.net.service.interceptor.IServiceProvider;
import com.zalrizo.protocol.fast.FastListenerBase;
import com.zalrizo.protocol.fast.FastServer;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastListener;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.service.FastServiceExporter;
import com.zalrizo.protocol.fast.service.FastServiceInterceptorChainContext;
import com.zalrizo.protocol.fast.service.FastServiceMethodInvocation;
import com.zalrizo.protocol.fast.service.IFastServiceInwardInterceptor;
import com.zalrizo.protocol.fast.service.IFastServiceInwardMethodInfo;
import com.zalrizo.protocol.fast.service.serializer.FastServiceDefaultExceptionSerializer;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceTagProvider;
import com.zalrizo.protocol.fast.service.sync.FastServiceSyncInwardInterceptor;
import com.zalrizo.protocol.fast.service.sync.FastServiceSyncInwardMethodInfoProvider;
import com.zalrizo.protocol.fast.service.sync.returnremote.methodinfo.IReturnRemoteInwardMethodInfo;
import com.zalrizo.protocol.fast.service.visitor.FastServiceCollectSessionAwareVisitor;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceClientVisitor;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceInterfaceVisitor;
import com.zalrizo.util.DualHashMap;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.security.SecureRandom;

public class ReturnRemoteInwardInterceptor<MI extends IReturnRemoteInwardMethodInfo> implements IServiceInterceptor<MI>
{
	/**
	 * Maps each returned object to its id and each id back to its object; every access below
	 * synchronizes on this map, both when registering results in getServiceId and when resolving
	 * ids in MessageListener.
	 */
	private final DualHashMap<Object, Long> serviceIdMap=new DualHashMap<Object,Long>();
	private final AtomicLong serviceIdCounter=new AtomicLong(System.currentTimeMillis());
	/**
	 * Source of ids for getServiceId; ids are drawn at random and checked against the map for
	 * collisions.
	 */
	private final SecureRandom serviceIdRandom=new SecureRandom();
	private final FastServiceExporter exporter;
	
	/**
	 * Registered remote interfaces; isRemoteClass tests exact class membership, so arrays of these
	 * classes are not matched by this class itself.
	 */
	private final Set<Class> remoteClasses=new HashSet<Class>();
	/**
	 * Keyed by the remote interface's simple name, which is also the call template name;
	 * LinkedHashMap keeps registration order for getTemplateNames and accept, and a second
	 * interface with the same simple name replaces the earlier entry.
	 */
	private final Map<String, CallRemoteMethodInfoProvider> providers=new LinkedHashMap<String, CallRemoteMethodInfoProvider>(); 
	
	/**
	 * Built in setFastServer and used by StatusListener, so setFastServer must run before any
	 * session closes.
	 */
	private FastServiceCollectSessionAwareVisitor sessionVisitor;

	
	public ReturnRemoteInwardInterceptor(FastServiceExporter exporter)
	{
		this.exporter=exporter;
	}

	public boolean isRemoteClass(Class<?> c)
	{
		return remoteClasses.contains(c);
	}

	/**
	 * Регистрирует удаленный класс.
	 * 
	 * @param serviceClass интерфейс, через который Клиент вызывает методы Сервера.
	 * @param remoteClass интерфейс, через который Сервер вызывает методы Клиента у удаленного ("обратного") вызываемого объекта.
	 * @param parameterSerializer сериализатор результата и параметров методов Сервера.
	 * @param interceptors дополнительные перехватчики удаленного сервиса.
	 */
	public void registerRemoteClass(Class serviceClass, Class remoteClass, IFastServiceParameterSerializer parameterSerializer, IServiceInterceptor... interceptors)
	{
		// Delegates with the default exception serializer.
		registerRemoteClass(serviceClass, remoteClass, parameterSerializer, new FastServiceDefaultExceptionSerializer(), interceptors);
	}

	/**
	 * Регистрирует удаленный класс.
	 * 
	 * @param serviceClass интерфейс, через который Клиент вызывает методы Сервера.
	 * @param remoteClass интерфейс, через который Сервер вызывает методы Клиента у удаленного ("обратного") вызываемого объекта.
	 * @param parameterSerializer сериализатор результата и параметров методов Сервера.
	 * @param exceptionSerializer сериализатор исключений, которые вернул Сервер.
	 * @param interceptors дополнительные перехватчики удаленного сервиса.
	 */
	public void registerRemoteClass(Class serviceClass, Class remoteClass, IFastServiceParameterSerializer parameterSerializer, IFastServiceParameterSerializer exceptionSerializer, IServiceInterceptor... interceptors)
	{
		remoteClasses.add(remoteClass);
		// The simple name prefixes every template of the interface: a remote interface Callback
		// gives the call template Callback and reply templates Callback_Result and
		// Callback_Exception.
		String tmpltPrefix=remoteClass.getSimpleName();
		CallRemoteMethodInfoProvider methodInfoProvider=new CallRemoteMethodInfoProvider(tmpltPrefix, serviceClass, remoteClass, parameterSerializer);
		FastServiceSyncInwardInterceptor sim=new FastServiceSyncInwardInterceptor(tmpltPrefix+"_Result", tmpltPrefix+"_Exception", exporter, methodInfoProvider, exceptionSerializer);
		// The sync inward interceptor comes first, ahead of the caller's interceptors; the
		// provider's setInterceptors then also puts RemoteServiceInwardInterceptor in front of the
		// list it hands to its superclass.
		methodInfoProvider.setInterceptors(UtilityFunctions.uniteArrays(new IServiceInterceptor[] {sim}, interceptors));
		try {
			// An exception while building the proxy is only logged, so the class stays registered
			// and its provider is still stored below.
			ServiceUtils.createProxy2(remoteClass, methodInfoProvider, null, interceptors);
		} catch (Exception e) {
			GlobalSystem.getLogFacility().error().write(e);
		}
		providers.put(tmpltPrefix, methodInfoProvider);
	}

	/**
	 * Расширенная форма метода {@link #registerRemoteClass(Class, Class, IFastServiceParameterSerializer, IServiceInterceptor[])}.
	 */
	public void registerRemoteClass(Class remoteClass, CallRemoteMethodInfoProvider methodInfoProvider)
	{
		// The caller's provider must already have its interceptors set through setInterceptors,
		// since they are passed to createProxy2 here and iterated later in accept.
		remoteClasses.add(remoteClass);
		String tmpltPrefix=remoteClass.getSimpleName();
		try {
			ServiceUtils.createProxy2(remoteClass, methodInfoProvider, null, methodInfoProvider.interceptors);
		} catch (Exception e) {
			GlobalSystem.getLogFacility().error().write(e);
		}
		providers.put(tmpltPrefix, methodInfoProvider);
	}

	public Object invoke(MI info, Object[] arguments, IServiceInterceptorChain<MI> chain, IServiceInterceptorChainContext context) throws Throwable
	{
		// The method runs first through the rest of the chain; only then, for a method marked
		// return-remote, is its result replaced by an id, so the client receives a number instead
		// of the object.
		Object res=chain.invoke(info, arguments, context);
		if(info.isReturnRemote()) {
			res=getServiceId(res);
		}
		return res;
	}
	
	/**
	 * Возвращает уникальный идентификатор объекта, созданного сервером. Этот
	 * идентификатор передаётся клиенту.
	 */
	protected Object getServiceId(Object object)
	{
		Long serviceId;
		synchronized (serviceIdMap)
		{
			// An object already handed out keeps its first id, so returning the same object twice
			// gives the client the same id.
			serviceId = serviceIdMap.getValue(object);
			if(serviceId==null) {
				do {
					// Masking with Long.MAX_VALUE clears the sign bit, so a drawn -5 becomes
					// Long.MAX_VALUE - 4 and all ids lie in 0..Long.MAX_VALUE; the loop redraws
					// while the id already belongs to another object.
					serviceId=serviceIdRandom.nextLong() & Long.MAX_VALUE;
				} while(serviceIdMap.getKey(serviceId)!=null);
				// No code here removes entries, so an id keeps resolving to its object.
				serviceIdMap.put(object, serviceId);
			}
		}
		return serviceId;
	}
	
	
	/**
	 * Список сообщений, которые обрабатываются этим интерцептором.
	 */
	public Collection<String> getTemplateNames()
	{
		// Returns a live view of the provider keys, the remote interfaces' simple names in
		// registration order.
		return providers.keySet();
	}

	/**
	 * Интерцептор регистрирует себя в посетителе клиента, чтобы описать все 
	 * сообщения сервиса, которые он обрабатывает
	 */
	public void accept(IFastServiceClientVisitor visitor)
	{
		// For each remote interface, only its FastServiceSyncInwardInterceptor entries describe
		// themselves to the interface visitor; the provider then visits, and visitEnd closes that
		// interface.
		for(CallRemoteMethodInfoProvider provider : providers.values()) {
			IFastServiceInterfaceVisitor interfaceVisitor=visitor.visitInterface(provider.remoteClass);
			for(IServiceInterceptor interceptor:provider.interceptors) {
				if(interceptor instanceof FastServiceSyncInwardInterceptor) {
					FastServiceSyncInwardInterceptor siInterceptor=(FastServiceSyncInwardInterceptor)interceptor;
					siInterceptor.accept(interfaceVisitor);
				}
			}
			provider.accept(interfaceVisitor);
			interfaceVisitor.visitEnd();
		}
	}
	
	public void setFastServer(FastServer fastServer)
	{
		// Visits the providers registered so far to collect session-aware parts, so this should
		// run after every registerRemoteClass call; a later registration is not seen.
		sessionVisitor=new FastServiceCollectSessionAwareVisitor();
		accept(sessionVisitor);
	}

	/**
	 * Возвращает обработчик событий закрытия сессий.
	 */
  public IFastListener getListener()
  {
    // Each call returns a new listener that ignores messages and only reacts to session closes.
    return new StatusListener();
  }

  public IFastListener getListener(String templateName)
  {
    // The template name doubles as the provider key set in registerRemoteClass.
    CallRemoteMethodInfoProvider infoProvider=providers.get(templateName);
    return new MessageListener(infoProvider);
  }

  public void registerListeners()
	{
    // The status listener goes under a null template name; each provider template then gets its
    // own MessageListener, so this must follow all registerRemoteClass calls.
    exporter.registerListener((String)null, getListener());
    for(String templateName:getTemplateNames()) {
      exporter.registerListener(templateName, getListener(templateName));
    }
	}

  private class MessageListener extends FastListenerBase
  {
    private final CallRemoteMethodInfoProvider provider;

    public MessageListener(CallRemoteMethodInfoProvider methodInfoProvider)
    {
      this.provider = methodInfoProvider;
    }

    @SuppressWarnings({"rawtypes","unchecked"})
    @Override
    protected void onMessageReceivedImpl(IFastMessage message, IFastSessionHandle handle)
    {
      try {
        // Decoding fills the attributes, where RemoteServiceInwardInterceptor stores the id under
        // serviceId when the message carries that field.
        FastServiceMethodInvocation methodInvocation = provider.getMethodInvocation(handle, message);
        IFastServiceInwardMethodInfo info=methodInvocation.getMethodInfo();
        Map attributes = methodInvocation.getAttributes();
        Object[] arguments=methodInvocation.getArguments();
        // The cast unboxes the id; a message without the serviceId field throws here and the catch
        // below logs it.
        long serviceId=(Long)attributes.get("serviceId");
        Object service;
        // Reverse lookup from the id to the object earlier returned to the client; an unknown id
        // yields a null service.
        synchronized(serviceIdMap) {service=serviceIdMap.getKey(serviceId);}
        // A fresh chain per message binds the looked-up object, so the end of the chain invokes
        // the method on that object.
        IServiceInterceptorChain chain=provider.getInterceptorChain(service);
        chain.invoke(info, arguments, new FastServiceInterceptorChainContext(attributes, handle, message));
      } catch (Throwable e) {
        // Anything escaping the chain is logged and goes no further from this listener.
        GlobalSystem.getLogFacility().error().write(e);
      }
    }
  }

  private class StatusListener extends FastListenerBase
  {
    @Override public void onMessageReceived(IFastMessage message, IFastSessionHandle handle) {}
    @Override public void onSessionClosed(IFastSessionHandle handle)
    {
      // Forwards the closed session to the visitor collected in setFastServer.
      sessionVisitor.onSessionClosed(handle);
    }
  }

  public static class CallRemoteMethodInfoProvider extends FastServiceSyncInwardMethodInfoProvider
  {
    /**
     * Kept for accept, which visits the interface under this class.
     */
    private final Class remoteClass;
    /**
     * The list as passed in, without the RemoteServiceInwardInterceptor prepended for the
     * superclass; ServiceInterceptorChain walks this list.
     */
    private IServiceInterceptor[] interceptors;
    
    public CallRemoteMethodInfoProvider(final String templateName, Class serviceClass, final Class remoteClass, IFastServiceParameterSerializer parameterSerializer)
    {
      super(templateName, serviceClass, parameterSerializer);
      this.remoteClass=remoteClass;
    }
    
    protected IServiceInterceptorChain<IFastServiceInwardMethodInfo> getInterceptorChain(Object service)
    {
      return new ServiceInterceptorChain(service);
    }

    @Override
    public void setInterceptors(IServiceInterceptor... interceptors)
    {
    	// RemoteServiceInwardInterceptor goes first in the superclass list so it can record
    	// serviceId while a message is decoded: passing [sim, a] hands [remote, sim, a] to the
    	// superclass and keeps [sim, a] here.
    	super.setInterceptors(UtilityFunctions.uniteArrays(new IServiceInterceptor[] {new RemoteServiceInwardInterceptor()}, interceptors));
    	this.interceptors=interceptors;
    }
    
    
    private class ServiceInterceptorChain implements IServiceInterceptorChain<IFastServiceInwardMethodInfo>, IServiceProvider
    {
      private final Object service;
  
      public ServiceInterceptorChain(Object service)
      {
        this.service=service;
      }
  
      @Override
      public Object getService()
      {
        return service;
      }
  
      @Override
      public Object invoke(IFastServiceInwardMethodInfo methodInformation, Object[] methodArguments, IServiceInterceptorChainContext context) throws Throwable
      {
        // The context supplies the index of the next interceptor; with two interceptors, indexes 0
        // and 1 call them, and index 2 invokes the method on the bound service object.
        int nextIndex = context.getNextInterceptorIndex();
        return (nextIndex<interceptors.length
              ? interceptors[nextIndex].invoke(methodInformation, methodArguments, this, context)
              : methodInformation.invoke(service, methodArguments));
      }
    }
  }
  
  private static class RemoteServiceInwardInterceptor implements IFastServiceInwardInterceptor<IFastServiceInwardMethodInfo>
  {
    private int serviceIdTag; 

    public void initialize(IFastServiceTagProvider tagProvider)
    {
      // The id arrives in a signed field named returnRemote_ServiceId; the tag is fetched once
      // here and compared against each field tag while decoding.
      serviceIdTag=tagProvider.getTag("returnRemote_ServiceId", FastFieldType.SIGNED);
    }
  
    public boolean processAttributeTag(IFastMessage message, int position, int fieldTag, Map<String, Object> attributes)
    {
      if(fieldTag==serviceIdTag) {
        // Stores the id boxed as a Long under serviceId, which MessageListener reads back.
        attributes.put("serviceId", message.getNumericLongValueAt(position));
        return true;
      } else
      return false;
    }

    @Override
    public Object invoke(IFastServiceInwardMethodInfo methodInformation, Object[] methodArguments, IServiceInterceptorChain<IFastServiceInwardMethodInfo> chain, IServiceInterceptorChainContext context) throws Throwable
    {
      // Passes the call on unchanged; this interceptor's work happens during decoding in
      // processAttributeTag.
      return  chain.invoke(methodInformation, methodArguments, context);
    }
  }

}
