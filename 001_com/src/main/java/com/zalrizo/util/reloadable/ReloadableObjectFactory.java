/*
 * Builds JDK dynamic proxies for an interface and forwards their calls to an implementation loaded
 * through an ExtendedClassLoader, so the implementation can be replaced while the proxy stays in
 * use. Each proxy's handler is stored in a static map by unique id. reloadImplClass and the
 * "reloadClass"/"rlc" console command look handlers up there and make them load and construct the
 * class again. Access to the map happens under the class lock, through synchronized static methods
 * or a synchronized block. The first creation registers the console command once.
 */
package com.zalrizo.util.reloadable;

import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.ExtendedClassLoader;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.UtilityFunctions;

import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class ReloadableObjectFactory
{

    /**
     * Uses the implementation's public no-argument constructor and the class name itself as the
     * unique id.
     */
    public static <T> T createReloadable( Class<T> interfaceClass, String implClassName, String implClassPath ) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, InvocationTargetException,
            IllegalAccessException
    {
        return createReloadable( interfaceClass, implClassName, implClassPath, new Class[] {}, EmptyArrays.OBJECT_ARRAY );
    }

    /**
     * Same as the three-argument form but registers under the given uniqueId, so one
     * implementation class can back several proxies.
     */
    public static <T> T createReloadable( Class<T> interfaceClass, String implClassName, String implClassPath, String uniqueId ) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, InvocationTargetException,
            IllegalAccessException
    {
        return createReloadable( interfaceClass, implClassName, implClassPath, new Class[] {}, EmptyArrays.OBJECT_ARRAY, uniqueId );
    }

    public static synchronized <T> T createReloadable( Class<T> interfaceClass, String implClassName, String implClassPath, Class[] implCtorParamTypes, Object[] implCtorParams ) throws ClassNotFoundException, NoSuchMethodException,
            InstantiationException, InvocationTargetException, IllegalAccessException
    {
        // Defaults uniqueId to implClassName, so a second proxy for the same class name without an
        // explicit id is rejected.
        return createReloadable( interfaceClass, implClassName, implClassPath, implCtorParamTypes, implCtorParams, implClassName );
    }

    /**
     * Throws IllegalArgumentException if interfaceClass is not an interface or if uniqueId is
     * already taken. The implementation is loaded and constructed inside the handler's
     * constructor, before the map entry is added. A load or constructor failure therefore
     * propagates to the caller and leaves no proxy registered.
     */
    public static synchronized <T> T createReloadable( Class<T> interfaceClass, String implClassName, String implClassPath, Class[] implCtorParamTypes, Object[] implCtorParams, String uniqueId )
            throws ClassNotFoundException, NoSuchMethodException, InstantiationException, InvocationTargetException, IllegalAccessException
    {
        if (!interfaceClass.isInterface())
            throw new IllegalArgumentException( interfaceClass.getName() + " is not an interface" );
        if (proxies.containsKey( uniqueId ))
            throw new IllegalArgumentException( "Reloadable wrapper for '" + uniqueId + "' is registered already" );
        initCmdHandler();
        ReloadableImplProxy<T> proxy = new ReloadableImplProxy<T>( interfaceClass, implClassName, implClassPath, implCtorParamTypes, implCtorParams, uniqueId );
        proxies.put( uniqueId, proxy );
        // The proxy implements only interfaceClass and is defined in that interface's class
        // loader, which makes the unchecked cast to T valid.
        return (T) Proxy.newProxyInstance( interfaceClass.getClassLoader(), new Class<?>[] { interfaceClass }, proxy );
    }

    /**
     * Returns false instead of throwing when loading fails; the previous instance then stays in
     * use.
     */
    public static synchronized boolean reloadImplClass( String uniqueId )
    {
        ReloadableImplProxy<?> proxy = proxies.get( uniqueId );
        if (proxy == null)
            throw new IllegalArgumentException( "Unknown impl class with uniqueId " + uniqueId );
        return reloadProxy( proxy );
    }

    /**
     * Name and path are overwritten before the reload and stay changed even if it fails, so a
     * later plain reload retries the new values.
     */
    public static synchronized boolean reloadImplClass( String uniqueId, String implClassName_, String implClassPath_ )
    {
        ReloadableImplProxy<?> proxy = proxies.get( uniqueId );
        if (proxy == null)
            throw new IllegalArgumentException( "Unknown impl class with uniqueId " + uniqueId );
        proxy.implClassName_ = implClassName_;
        proxy.implClassPath_ = implClassPath_;
        return reloadProxy( proxy );
    }

    public static synchronized boolean isRegistered( String uniqueId )
    {
        return proxies.containsKey( uniqueId );
    }

    /**
     * Catches every Throwable, including a ClassCastException from asSubclass, logs it with its
     * stack text and reports the outcome as a boolean.
     */
    private static boolean reloadProxy( ReloadableImplProxy<?> proxy )
    {
        boolean reloaded = false;
        String implClassName_ = proxy.implClassName_;
        String implClassPath_ = proxy.implClassPath_;
        String uniqueId_ = proxy.uniqueId_;
        GlobalSystem.getLogFacility().debug().write( "Trying to reload class " + implClassName_ + ", implClassPath: " + implClassPath_ + ", uniqueId: " + uniqueId_ + " ..." );
        try
        {
            proxy.reload();
            reloaded = true;
            GlobalSystem.getLogFacility().debug().write( "Class " + implClassName_ + ", implClassPath: " + implClassPath_ + ", uniqueId: " + uniqueId_ + " has been reloaded successfully" );
        }
        catch ( Throwable e )
        {
            GlobalSystem.getLogFacility().error().write( "Cannot relead class " + implClassName_ + ", implClassPath: " + implClassPath_ + ", uniqueId: " + uniqueId_ + "\n" + UtilityFunctions.exceptionToString( e ) );
        }
        return reloaded;
    }

    /**
     * Registers the command only on first use; every caller holds the class lock, so the null
     * check cannot race.
     */
    private static void initCmdHandler()
    {
        if (cmdHandler == null)
        {
            cmdHandler = new ReloadCmdHandler();
            GlobalSystem.getCmdInterpreter().registerCmdHandler( ReloadCmdHandler.commandName, cmdHandler, "", ReloadCmdHandler.aliases );
        }
    }

    /**
     * Keyed by uniqueId; a plain HashMap, read and written only under the ReloadableObjectFactory
     * class lock.
     */
    private static Map<String, ReloadableImplProxy<?>> proxies = new HashMap<String, ReloadableImplProxy<?>>();

    private static ReloadCmdHandler cmdHandler;

    /**
     * With exactly one argument, reloads every proxy whose uniqueId matches the pattern according
     * to UtilityFunctions.isStringLike; any other argument count prints the usage text. Each
     * failed reload is logged and does not stop the loop, and the command always returns 0.
     */
    static class ReloadCmdHandler implements ICmdHandler
    {
        private final static String commandName = "reloadClass";

        private static final String[] aliases = { "rlc" };

        private static final String usage = commandName + "<impl class name template>";

        @Override
        public int commandEntered( Writer writer, String name, String[] args ) throws IllegalArgumentException
        {
            if (args.length == 1)
            {
                String pattern = args[0];
                // Takes the same lock as the static methods because it iterates the shared map.
                synchronized (ReloadableObjectFactory.class)
                {
                    for ( ReloadableImplProxy<?> proxy : proxies.values() )
                        if (UtilityFunctions.isStringLike( proxy.uniqueId_, pattern ))
                            reloadProxy( proxy );
                }
            }
            else
                UtilityFunctions.writeln( writer, usage );
            return 0;
        }
    }

    /**
     * Invocation handler holding the current implementation instance and the settings used to load
     * it; the fields are package-visible so the factory can rewrite name and path.
     */
    private static class ReloadableImplProxy<T> implements InvocationHandler
    {
        Class<T> interfaceClass_;

        String implClassName_;

        String implClassPath_;

        Class[] implCtorParamTypes_;

        Object[] implCtorParams_;

        String uniqueId_;

        /**
         * Volatile so calls on any thread see the instance from the latest reload without taking
         * the class lock.
         */
        volatile T impl_;

        public ReloadableImplProxy( Class<T> interfaceClass_, String implClassName_, String implClassPath_, Class[] implCtorParamTypes_, Object[] implCtorParams_, String uniqueId_ )
                throws ClassNotFoundException, NoSuchMethodException, InstantiationException, InvocationTargetException, IllegalAccessException
        {
            this.interfaceClass_ = interfaceClass_;
            this.implClassName_ = implClassName_;
            this.implClassPath_ = implClassPath_;
            this.implCtorParamTypes_ = implCtorParamTypes_;
            this.implCtorParams_ = implCtorParams_;
            this.uniqueId_ = uniqueId_;
            reload( );
        }

        /**
         * Creates a new ExtendedClassLoader on each call and reuses the same constructor types and
         * argument arrays every time. asSubclass rejects a class that does not implement the
         * interface, and getConstructor finds only public constructors.
         */
        public void reload( ) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, InvocationTargetException, IllegalAccessException
        {
            ExtendedClassLoader loader = new ExtendedClassLoader( );
            loader.addToClassPath( implClassPath_ );
            Class<? extends T> implClass = loader.loadClass( implClassName_ ).asSubclass( interfaceClass_ );
            Constructor<? extends T> ctor = implClass.getConstructor( implCtorParamTypes_ );
            // impl_ is assigned only after construction succeeds, so a failed reload leaves the
            // previous instance in place.
            this.impl_ = ctor.newInstance( implCtorParams_ );
        }

        /**
         * Forwards every proxied call, including equals, hashCode and toString, to impl_ as read
         * at call time; a call already running finishes on the old instance. The Method belongs to
         * interfaceClass, which asSubclass ensured the implementation implements.
         */
        public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
        {
            try
            {
                return method.invoke( impl_, args );
            }
            catch ( InvocationTargetException e )
            {
                // Unwraps the reflective wrapper so callers see the implementation's own
                // exception.
                throw e.getTargetException( );
            }
        }
    }

    /**
     * Demo loop that runs the proxy, sleeps 30 seconds and reloads it under the default uniqueId,
     * which equals the class name.
     */
    public static void main( String[] args ) throws Exception
    {
        Runnable t = ReloadableObjectFactory.createReloadable( Runnable.class, "TestImpl1", "c:/tmp/reload" );
        while (true)
        {
            t.run( );
            Thread.sleep( 30000 );
            reloadImplClass( "TestImpl1" );
        }
    }

}
