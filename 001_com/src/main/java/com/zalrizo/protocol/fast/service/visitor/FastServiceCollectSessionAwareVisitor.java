/*
 * Collects the parameter serializers that also handle session events while a service client
 * description is walked, and later passes session-closed notices on to them. One instance serves
 * as the client, interface, method and return-type visitor at once, because visitInterface,
 * visitMethod, visitReturnType and visitParameter all return this. As a result, each serializer
 * passed to setParameterSerializer during the walk lands in one shared list. onSessionClosed
 * reaches only the handlers collected so far, so it should run after the walk has finished.
 */
package com.zalrizo.protocol.fast.service.visitor;

import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.IFastSessionHandleAware;
import com.zalrizo.protocol.fast.service.IFastServiceMethodInfo;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceParameterSerializer;
import com.zalrizo.util.RunningProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FastServiceCollectSessionAwareVisitor implements
		IFastServiceClientVisitor, IFastServiceInterfaceVisitor<IFastServiceMethodInfo>,
		IFastServiceMethodReturnTypeVisitor, IFastServiceMethodVisitor, IFastServiceParameterSerializerAware {
	
	/**
	 * Holds the handlers in the order their serializers were visited, and onSessionClosed notifies
	 * them in that same order.
	 */
	private List<IFastSessionHandleAware> awareHandles = new ArrayList<>();
	
	public void onSessionClosed(IFastSessionHandle sessionHandle) {
		for (IFastSessionHandleAware aware : awareHandles) {
			aware.onSessionClosed(sessionHandle);
		}
	}

	@Override
	public void setParameterSerializer(IFastServiceParameterSerializer serializer) {
		if (serializer instanceof IFastSessionHandleAware) {
			IFastSessionHandleAware aware = (IFastSessionHandleAware)serializer;
			// This duplicate check runs only when assertions are enabled.
			assert (!awareHandles.contains(aware));
			if (RunningProfile.isCodeChecked()) {
				// When code checking is on, each handler is wrapped so that a second close notice
				// for the same session throws.
				aware = new Wrapper(aware);
			}
			awareHandles.add(aware);
		}
	}

	@Override
	public IFastServiceInterfaceVisitor visitInterface(Class clazz) {
		return this;
	}

	@Override
	public IFastServiceMethodVisitor visitMethod(IFastServiceMethodInfo info, int typeId) {
		return this;
	}

	@Override
	public void visitTemplate(FastMessageTemplate template) {
	}

	@Override
	public IFastServiceMethodReturnTypeVisitor visitReturnType(Class clazz) {
		return this;
	}
	
	@Override
	public IFastServiceMethodParameterVisitor visitParameter(Class<?> clazz) {
		return this;
	}

	@Override
	public void visitTag(String name, int tag) {
	}
	
	@Override
	public void visitEnd() {
	}
	
	// Checks that a session is reported closed to the delegate at most once
	private static class Wrapper implements IFastSessionHandleAware {
		private final IFastSessionHandleAware delegate;
		/**
		 * Records each session already passed to the delegate; add returns false for a repeated
		 * session, and that triggers the exception.
		 */
		private Set<IFastSessionHandle> closedSessions = Collections.synchronizedSet(new HashSet<>());
		
		public Wrapper(IFastSessionHandleAware delegate) {
			this.delegate = delegate;
		}
		
		@Override
		public void setFastSessionHandle(IFastSessionHandle handle) {
			delegate.setFastSessionHandle(handle);
		}
		
		@Override
		public void onSessionClosed(IFastSessionHandle sessionHandle) {
			// The delegate is called before the check, so on a repeated session it still receives
			// the second call before the exception is thrown.
			delegate.onSessionClosed(sessionHandle);
			if (!closedSessions.add(sessionHandle)) {
				throw new IllegalStateException();
			}
		}
	}

}
