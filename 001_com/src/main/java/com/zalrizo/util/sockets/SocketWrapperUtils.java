/*
 * Wraps sockets and server sockets in two ways, using cglib proxies. The listener overloads
 * replace the impl field inside the given socket with a generated SocketImpl subclass. That
 * subclass forwards every call to the old impl and, after close succeeds, reports the local port
 * to an ISocketStateListener, so the same socket object comes back. The handler overloads instead
 * build a new Socket or ServerSocket subclass whose every method goes to an InvocationHandler,
 * with the original socket as target. Each shared Enhancer is set up in the static block and
 * locked while its callbacks are set and create is called.
 */
package com.zalrizo.util.sockets;

import com.zalrizo.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketImpl;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class SocketWrapperUtils {
    public static Socket wrapSocket(Socket socket, ISocketStateListener listener) {
        try {
            // The port is read before the impl is replaced and is fixed in the close interceptor.
            // For a socket that is not yet bound, getLocalPort returns -1, and that is the value
            // onClose will later receive.
            replaceSocketImpl(socket, socket.getLocalPort(), listener);
            return socket;
        }
        catch (Throwable e) {
            // Reflection failures, such as a missing impl field or denied access, come out as
            // unchecked exceptions that carry the cause.
            throw new RuntimeException(e);
        }
    }

    public static Socket wrapSocket(Socket socket, InvocationHandler handler) {
        try {
            // setCallbacks changes the shared enhancer, so the lock keeps another thread from
            // swapping callbacks between that call and create.
            synchronized (socketEnhancer) {
                socketEnhancer.setCallbacks(new Callback[] { new AllMethodInterceptor(socket, handler) });
                // create builds a fresh Socket through its no-arg constructor. The passed socket
                // is not returned; it only serves as the handler's target.
                return (Socket)socketEnhancer.create();
            }
        }
        catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public static ServerSocket wrapSocket(ServerSocket socket, ISocketStateListener listener) {
        try {
            replaceSocketImpl(socket, socket.getLocalPort(), listener);
            return socket;
        }
        catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public static ServerSocket wrapSocket(ServerSocket socket, InvocationHandler handler) {
        try {
            synchronized (serverSocketEnhancer) {
                serverSocketEnhancer.setCallbacks(new Callback[] { new AllMethodInterceptor(socket, handler) });
                return (ServerSocket)serverSocketEnhancer.create();
            }
        }
        catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    private static void replaceSocketImpl(Object wrapper, int port, ISocketStateListener listener)
            throws NoSuchFieldException, IllegalAccessException {
        // The field is looked up by name on the wrapper's runtime class through ReflectionUtils.
        final Field implField = ReflectionUtils.getField(wrapper.getClass(), "impl");

        final SocketImpl impl = (SocketImpl) implField.get(wrapper);

        // The callback order set below must match the filter in the static block: index 0 forwards
        // calls, and index 1 handles close.
        final DelegatingMethodInterceptor delegatingMethodInterceptor = new DelegatingMethodInterceptor(impl);
        final SocketImplCloseMethodInterceptor socketImplCloseMethodInterceptor = new SocketImplCloseMethodInterceptor(impl, port, listener);

        synchronized (socketImplEnhancer) {
            socketImplEnhancer.setCallbacks(new Callback[] { delegatingMethodInterceptor, socketImplCloseMethodInterceptor });
            // After the new proxy is assigned, every later call on the same socket, including
            // close, passes through these interceptors.
            implField.set(wrapper, socketImplEnhancer.create());
        }
    }

    private static class SocketImplCloseMethodInterceptor implements MethodInterceptor {
        private final SocketImpl impl;
        private final int port;
        private final ISocketStateListener listener;

        public SocketImplCloseMethodInterceptor(SocketImpl impl, int port, ISocketStateListener listener) {
            this.impl = impl;
            this.port = port;
            this.listener = listener;
        }

        /**
         * Runs the real close first. The listener is told only if close returns normally, and an
         * exception from close is rethrown as the impl's own exception.
         */
        public Object intercept(Object o, Method method, Object[] objects, MethodProxy methodProxy) throws Throwable {
            // SocketImpl.close is protected, so reflection needs access turned on before it can be
            // invoked on the original impl.
            if (!method.isAccessible())
                method.setAccessible(true);
            
            Object result;
            try {
                result = method.invoke(impl, objects);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                // Unwrapping gives callers the exception that close itself threw, not the
                // reflection wrapper.
                throw cause != null ? cause : e;
            }
            // With SocketPool's PortsState as listener, this marks the port free and wakes threads
            // waiting in waitForFreePorts.
            listener.onClose(port);
            return result;
        }
    }

    public static class DelegatingMethodInterceptor implements MethodInterceptor {
        private final Object target;

        public DelegatingMethodInterceptor(Object target) {
            this.target = target;
        }

        public Object intercept(Object o, Method method, Object[] objects, MethodProxy methodProxy) throws Throwable {
            // Protected methods go through plain reflection on the target. Other methods go
            // through the cglib MethodProxy, which runs the target's own implementation.
            return Modifier.isProtected(method.getModifiers())
                ? invokeProtected(method, objects)
                : methodProxy.invoke(target, objects);
        }

        private Object invokeProtected(Method method, Object[] args) throws Throwable {
            if (!method.isAccessible())
                method.setAccessible(true);

            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                throw cause != null ? cause : e;
            }
        }
    }

    public static class AllMethodInterceptor implements MethodInterceptor {
        private final Object target;
        private final InvocationHandler handler;

        public AllMethodInterceptor(Object target, InvocationHandler handler) {
            this.target = target;
            this.handler = handler;
        }

        public Object intercept(Object o, Method method, Object[] objects, MethodProxy methodProxy) throws Throwable {
            try {
                // The handler gets the original target rather than the proxy o, so it can call
                // through to the real socket. An InvocationTargetException from that reflective
                // call is unwrapped to its cause.
                return handler.invoke(target, method, objects);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                throw cause != null ? cause : e;
            }
        }
    }

    private static final Enhancer socketImplEnhancer = new Enhancer();
    private static final Enhancer socketEnhancer = new Enhancer();
    private static final Enhancer serverSocketEnhancer = new Enhancer();

    static {
        socketImplEnhancer.setSuperclass(SocketImpl.class);
        socketImplEnhancer.setCallbackFilter(new CallbackFilter() {
            public int accept(Method method) {
                // Every method named close, whatever its parameters, goes to callback 1, the close
                // interceptor; all other methods go to callback 0.
                return method.getName().equals("close") ? 1 : 0;
            }
        });

        socketEnhancer.setSuperclass(Socket.class);
        serverSocketEnhancer.setSuperclass(ServerSocket.class);
    }
}
