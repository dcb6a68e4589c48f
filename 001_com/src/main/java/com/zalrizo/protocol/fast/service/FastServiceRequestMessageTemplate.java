/*
 * Maps each method of a service class to a numeric command inside one FAST message template whose
 * first field is "Command", and converts calls in both directions. fillMessage writes the command,
 * the serialized arguments and the attributes of an outgoing call. getMethodInvocation reads the
 * command from field 0, finds its MethodInfo and rebuilds the arguments and attributes. Setup
 * happens in setInterceptors, which sorts the interceptors by direction, builds a serializer
 * provider for the current side and runs initialize, so setSide and setMessageTemplate must be
 * called before it. Each MethodInfo keeps plain serializers for encoding and decoding and their
 * info wrappers for interface visitors.
 */
package com.zalrizo.protocol.fast.service;

import com.zalrizo.net.service.interceptor.IServiceInterceptor;
import com.zalrizo.protocol.fast.DefaultFastMessage;
import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.IFastSessionHandleAware;
import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;
import com.zalrizo.protocol.fast.service.visitor.FastServiceParameterSerializerWithInfo;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceInterfaceVisitor;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceMethodParameterVisitor;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceMethodParameterWithNameVisitor;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceMethodVisitor;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.ReflectionUtils;
import com.zalrizo.util.RunningProfile;
import com.zalrizo.util.map.IntToObjectHashMap;
import com.zalrizo.util.reflect.proxy2.IMethodInfoProvider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class FastServiceRequestMessageTemplate<MI extends IFastServiceInwardMethodInfo>
		extends
		AbstractMethodInfoProvider<FastServiceRequestMessageTemplate<MI>.MethodInfo>
		implements IFastServiceSideAware {

	private final Class serviceClass;
	private FastMessageTemplate messageTemplate;

	/**
	 * Filled by getMethodInfoImpl during initialization; it looks up the method for an incoming
	 * command and is where duplicate commands are detected.
	 */
	private IntToObjectHashMap<MethodInfo> methodInfoByCommand = new IntToObjectHashMap<MethodInfo>();
	/**
	 * Optional; when set, each MethodInfo carries the matching outward method info into the
	 * invocations it builds.
	 */
	protected IMethodInfoProvider<MI> methodInfoProvider_;
	/**
	 * Shared with interceptors and serializers while tags are assigned; it is dropped once
	 * setInterceptors finishes.
	 */
	private FastServiceMessageTemplateTagProvider tagProvider;

	private FastServiceSerializerProvider serializerProvider;
	/**
	 * Next number for a method without a Command annotation.
	 */
	private int autoCommand = 0;
	/**
	 * Tag of the Command field in the template built by the constructor, used both to write the
	 * command and to skip that field when decoding.
	 */
	private final int commandTag;
	private IFastServiceInwardInterceptor[] inwardInterceptors;
	private IFastServiceOutwardInterceptor[] outwardInterceptors;
	private Side side;

	public FastServiceRequestMessageTemplate(Class serviceClass,
			IMethodInfoProvider<MI> methodInfoProvider_) {
		this("Request", serviceClass, methodInfoProvider_);
	}

	public FastServiceRequestMessageTemplate(String name, Class serviceClass,
			IMethodInfoProvider<MI> methodInfoProvider_) {
		this.serviceClass = serviceClass;
		// The template starts with a single unsigned Command field, whose tag is read back right
		// after.
		this.messageTemplate = new FastMessageTemplate(name,
				new PrimitiveFieldInstruction("Command", FastFieldType.UNSIGNED));

		this.commandTag = this.messageTemplate.getFieldByName("Command").getTag();
		this.methodInfoProvider_ = methodInfoProvider_;
		this.tagProvider = new FastServiceMessageTemplateTagProvider(
				this.messageTemplate);
	}

	@Override
	public void setSide(Side side) {
		this.side = side;
	}

	public void setMessageTemplate(FastMessageTemplate messageTemplate) {
		this.messageTemplate = messageTemplate;
		this.tagProvider = new FastServiceMessageTemplateTagProvider(
				this.messageTemplate);
	}

	public void setInterceptors(IServiceInterceptor... interceptors) {
		List<IFastServiceInwardInterceptor> inwardInterceptors = new ArrayList<IFastServiceInwardInterceptor>();
		List<IFastServiceOutwardInterceptor> outwardInterceptors = new ArrayList<IFastServiceOutwardInterceptor>();
		if (interceptors != null) {
			for (IServiceInterceptor interceptor : interceptors) {
				// An interceptor implementing both interfaces is initialized twice and used in
				// both directions.
				if (interceptor instanceof IFastServiceInwardInterceptor) {
					IFastServiceInwardInterceptor inwardInterceptor = (IFastServiceInwardInterceptor) interceptor;
					inwardInterceptor.initialize(tagProvider);
					inwardInterceptors.add(inwardInterceptor);
				}
				if (interceptor instanceof IFastServiceOutwardInterceptor) {
					IFastServiceOutwardInterceptor outwardInterceptor = (IFastServiceOutwardInterceptor) interceptor;
					outwardInterceptor.initialize(tagProvider);
					outwardInterceptors.add(outwardInterceptor);
				}
			}
		}
		this.inwardInterceptors = inwardInterceptors
				.toArray(new IFastServiceInwardInterceptor[inwardInterceptors.size()]);
		this.outwardInterceptors = outwardInterceptors
				.toArray(new IFastServiceOutwardInterceptor[outwardInterceptors.size()]);

		// The provider is built from this.side, so the side has to be set before this call.
		this.serializerProvider = new SerializerProviderWithSerializerInfo(serviceClass, this.side);

		initialize(serviceClass);
		// Both helpers are only used by getMethodInfoImpl during initialize and are released
		// afterwards.
		this.tagProvider = null;
		this.serializerProvider = null;
	}

	@Override
	protected MethodInfo getMethodInfoImpl(Method superMethod) {
		// Tells the tag provider that a new method begins before that method's parameter
		// serializers are created.
		tagProvider.newMethod();
		FastServiceAnnotations.Command command = superMethod.getAnnotation(FastServiceAnnotations.Command.class);
		// Methods without a Command annotation are numbered 0, 1, 2... in visiting order. An
		// annotated value equal to an auto number is rejected as a duplicate command.
		int c = command != null ? command.value() : this.autoCommand++;

		IFastServiceParameterSerializer[] parameterSerializers = serializerProvider
				.getMethodParameterSerializers(superMethod, tagProvider);

		FastServiceParameterSerializerWithInfo[] serializers = new FastServiceParameterSerializerWithInfo[parameterSerializers.length];
		// Each serializer arrives wrapped by SerializerProviderWithSerializerInfo. The wrapper,
		// given the side if it is side-aware, goes into serializers for visitors, and the same
		// slot of parameterSerializers is overwritten with the wrapped original used for encoding
		// and decoding.
		for (int i = 0; i < parameterSerializers.length; i++) {
			FastServiceParameterSerializerWithInfo p = (FastServiceParameterSerializerWithInfo) parameterSerializers[i];
			if (p instanceof IFastServiceSideAware) {
				((IFastServiceSideAware) p).setSide(this.side);
			}
			serializers[i] = p;
			parameterSerializers[i] = p
					.getOriginalSerializer();
		}
		MethodInfo methodInfo = new MethodInfo(c, parameterSerializers, serializers);

		// The check applies to annotated and automatic numbers alike and fails on the second
		// method to claim a number.
		if (methodInfoByCommand.get(c) != null) {
			throw new IllegalStateException("Duplicate command " + c + " for method " + superMethod);
		}
		methodInfoByCommand.put(c, methodInfo);

		return methodInfo;
	}

	public FastMessageTemplate getMessageTemplate() {
		return this.messageTemplate;
	}

	public boolean isInitialized() {
		// Reads the superclass map, so a service class without methods never reports itself as
		// initialized.
		return !methodKeyToInfoMap_.isEmpty();
	}

	public FastServiceMethodInvocation<MI> getMethodInvocation(IFastSessionHandle session,
			IFastMessage messageInvoke) {
		// The tag check runs only when code checking is enabled; otherwise field 0 is taken as the
		// command without checking.
		if (RunningProfile.isCodeChecked()) {
			if (messageInvoke.getFieldTagAt(0) != this.commandTag) {
				throw new IllegalStateException();
			}
		}
		// The value is read as a long and narrowed to int to match the keys of
		// methodInfoByCommand.
		int command = (int) messageInvoke.getNumericLongValueAt(0);
		MethodInfo methodInfo = methodInfoByCommand.get(command);
		if (methodInfo == null) {
			throw new IllegalArgumentException("Unknown command: " + command);
		}
		return methodInfo.getMethodInvocation(session, messageInvoke);
	}

	public DefaultFastMessage createMessage(IFastSessionHandle session,
			Method method, Object[] arguments, Map<String, Object> attributes) {
		DefaultFastMessage message = new DefaultFastMessage(this.messageTemplate);

		fillMessage(message, session, method, arguments, attributes);

		return message;
	}

	public void fillMessage(IFastMessage message, IFastSessionHandle session,
			Method method, Object[] arguments, Map<String, Object> attributes) {
		MethodInfo methodInfo = getMethodInfo(method);

		message.setNumericValueByFieldTag(this.commandTag, methodInfo.command);

		// A null argument writes no fields, so the receiver sees no tags for that parameter.
		if (arguments != null) {
			for (int i = 0; i < arguments.length; i++) {
				if (arguments[i] == null)
					continue;
				IFastServiceParameterSerializer serializer = methodInfo.serializers[i];
				// One serializer instance serves every call of the method and has the session
				// injected before serializing, so both steps run under its lock to keep concurrent
				// calls from mixing sessions.
				synchronized (serializer) {
					IFastSessionHandleAware.Utils.inject(session, serializer);
					serializer.serialize(message, arguments[i]);
				}
			}
		}

		// write attributes to message
		if (attributes != null) {
			// Attributes are written only by outward interceptors and only when a map is given;
			// each interceptor sees the whole map.
			for (IFastServiceOutwardInterceptor interceptor : outwardInterceptors) {
				interceptor.serializeAttributes(message, attributes);
			}
		}
	}

	public void accept(IFastServiceInterfaceVisitor visitor) {
		// Without initialization the method map is empty, so with assertions off only the message
		// template is visited.
		assert isInitialized();
		visitor.visitTemplate(this.messageTemplate);
		for (MethodInfo methodInfo : methodKeyToInfoMap_.values()) {
			methodInfo.accept(visitor);
		}
	}

	public class MethodInfo implements AbstractMethodInfoProvider.IMethodAware,
			IFastServiceInwardMethodInfo {
		private Method method;
		private final int command;
		private final IFastServiceParameterSerializer<Object>[] serializers;
		private final FastServiceParameterSerializerWithInfo<Object>[] serializersWithInfo;
		private MI outwardMethodInfo;

		public MethodInfo(int command,
				IFastServiceParameterSerializer<Object>[] parameterSerializers,
				FastServiceParameterSerializerWithInfo<Object>[] serializers) {
			super();
			this.command = command;
			this.serializers = parameterSerializers;
			this.serializersWithInfo = serializers;
		}

		@Override
		public void setMethod(Method method) {
			// The method is normalized to its super method, and the outward info is looked up for
			// that super method.
			this.method = AbstractMethodInfoProvider.getSuperMethod(method);
			if (methodInfoProvider_ != null)
				outwardMethodInfo = methodInfoProvider_.getMethodInfo(this.method);
		}

		@Override
		public FastServiceMethodInvocation<MI> getMethodInvocation(
				IFastSessionHandle session, IFastMessage message) {
			// A fresh map per invocation collects the attributes read by the inward interceptors.
			Map<String, Object> attributes = new HashMap<String, Object>();
			return new FastServiceMethodInvocation<MI>(outwardMethodInfo,
					unserializeArguments(session, message, inwardInterceptors, attributes),
					attributes);
		}

		/**
		 * Synchronized because the serializers carry decoding state from prepare through
		 * processTag to deserialize, and this MethodInfo owns one set of them.
		 */
		public synchronized Object[] unserializeArguments(
				IFastSessionHandle session, IFastMessage message,
				IFastServiceInwardInterceptor[] interceptors,
				Map<String, Object> attributes) {
			// A method without parameters has no serializers, so every non-command tag goes
			// straight to the interceptors.
			if (serializers.length == 0) {
				if (interceptors.length != 0)
					processAttributeTags(message, interceptors, attributes);
				return EmptyArrays.OBJECT_ARRAY;
			}
			for (IFastServiceParameterSerializer serializer : serializers) {
				IFastSessionHandleAware.Utils.inject(session, serializer);
				serializer.prepare();
			}
			// i is the serializer that took the latest tag. Example with serializers s0, s1 and
			// tags A (s0), B (s1), X (attribute): s0 takes A; s0 refuses B, s1 takes it and i
			// becomes 1; s1 refuses X, i is the last index, the scan tries s0 only, and X goes to
			// the interceptors in order until one accepts it.
			int i = 0;
			int tagCount = message.getValueCount();

			// offer each tag to the current serializer, then the next one, then
			// any other; tags no serializer takes go to the interceptors
			for (int m = 0; m < tagCount; m++) {
				int tag = message.getFieldTagAt(m);
				if (tag == commandTag) {
					continue;
				}
				IFastServiceParameterSerializer<Object> tagSerializer = serializers[i];
				if (tagSerializer.processTag(message, m, tag)) {
					continue;
				}
				// The length test keeps serializers[i + 1] from being read past the last
				// serializer.
				if (i >= serializers.length - 1
						|| !serializers[i + 1].processTag(message, m, tag)) {
					boolean isTagKnown = false;
					for (int j = 0; j < serializers.length; j++) {
						if (j == i || j == i + 1) {
							continue;
						}
						if (serializers[j].processTag(message, m, tag)) {
							isTagKnown = true;
							// Moving i to the serializer that accepted lets later tags of the same
							// parameter reach it first.
							i = j;
							break;
						}
					}
					if (!isTagKnown) {
						for (IFastServiceInwardInterceptor interceptor : interceptors) {
							if (interceptor.processAttributeTag(message, m, tag, attributes)) {
								break;
							}
						}
					}
				} else {
					i++;
				}
			}
			// Every serializer is asked for a value, including one that took no tag.
			Object[] result = new Object[serializers.length];
			for (int j = 0; j < result.length; j++) {
				result[j] = serializers[j].deserialize();
			}

			return result;
		}

		private void processAttributeTags(IFastMessage message,
				IFastServiceInwardInterceptor[] interceptors,
				Map<String, Object> attributes) {
			int tagCount = message.getValueCount();
			for (int i = 0; i < tagCount; i++) {
				int tag = message.getFieldTagAt(i);
				if (tag == commandTag) {
					continue;
				}
				for (IFastServiceInwardInterceptor interceptor : interceptors) {
					if (interceptor.processAttributeTag(message, i, tag,
							attributes)) {
						break;
					}
				}
			}
		}

		@Override
		public Method getMethod() {
			return method;
		}

		@Override
		public Object invoke(Object target, Object[] args) throws Throwable {
			throw new UnsupportedOperationException();
		}

		@Override
		public void accept(IFastServiceInterfaceVisitor visitor) {
			IFastServiceMethodVisitor methodVisitor = visitor.visitMethod(this,
					this.command);

			Class[] parameterTypes = this.method.getParameterTypes();
			// An empty array means names have not been looked up yet; they are fetched at most
			// once, and only when a visitor accepts names. A null result stops further lookups and
			// leaves the names unset.
			String[] parameterNames = EmptyArrays.STRING_ARRAY;
			for (int i = 0; i < parameterTypes.length; i++) {
				IFastServiceMethodParameterVisitor parameterVisitor = methodVisitor
						.visitParameter(parameterTypes[i]);

				if (parameterVisitor instanceof IFastServiceMethodParameterWithNameVisitor) {
					if (parameterNames != null && parameterNames.length == 0) {
						parameterNames = ReflectionUtils.getMethodParameterNames(method);
					}
					String parameterName = parameterNames != null ? parameterNames[i] : null;
					if (parameterName != null) {
						((IFastServiceMethodParameterWithNameVisitor) parameterVisitor)
								.setParameterName(parameterName);
					}
				}

				// The info wrapper describes the parameter's serializer to the visitor before that
				// parameter's visit ends.
				serializersWithInfo[i].accept(parameterVisitor);

				parameterVisitor.visitEnd();
			}
			methodVisitor.visitEnd();
		}

		public void onSessionClosed(IFastSessionHandle session) {
			// Serializers receive sessions by injection, so each session-aware one is told when a
			// session closes.
			for (IFastServiceParameterSerializer serializer : serializers) {
				if (serializer instanceof IFastSessionHandleAware) {
					((IFastSessionHandleAware) serializer).onSessionClosed(session);
				}
			}
		}

	}

	/**
	 * Wraps each non-null serializer from the base provider so getMethodInfoImpl can keep both the
	 * original and its info wrapper; null results stay null.
	 */
	private static class SerializerProviderWithSerializerInfo extends
			FastServiceSerializerProvider {
		public SerializerProviderWithSerializerInfo(Class serviceClass, Side side) {
			super(serviceClass);
			setSide(side);
		}

		@SuppressWarnings("rawtypes")
		@Override
		protected IFastServiceParameterSerializer getParameterSerializer(
				Class<?> type, Annotation[] annotations, IParameterSerializerFactory factory)
				throws InstantiationException, IllegalAccessException {
			IFastServiceParameterSerializer serializer = super.getParameterSerializer(type,
					annotations, factory);
			return serializer != null ? new FastServiceParameterSerializerWithInfo(
					serializer) : null;
		}

	}

}
