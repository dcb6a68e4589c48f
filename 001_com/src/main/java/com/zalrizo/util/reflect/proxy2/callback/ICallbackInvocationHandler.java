package com.zalrizo.util.reflect.proxy2.callback;

public interface ICallbackInvocationHandler<I>
{
    public Object invoke( Object proxy, I info, ICallback callback ) throws Throwable;
}
