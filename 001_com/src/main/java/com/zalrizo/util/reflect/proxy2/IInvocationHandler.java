package com.zalrizo.util.reflect.proxy2;

/**
 * Инвокейшн хендлер для прокси
 */
public interface IInvocationHandler<I> {

	/**
	 * аргументы и возвращаемое значение преобразуются в object
	 */
    public Object invoke(Object proxy, I methodInfo, 
                         Object[] arguments) throws Throwable;
}
