/*
 * Registers the xmldata element parser when Spring initializes this namespace handler, and turns a
 * failure to load the parser's stylesheet into a BeanDefinitionStoreException that stops
 * configuration loading.
 */
package com.zalrizo.util.spring;

import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * <p>XMLDataNamespaceHandler class.</p>
 *
 */
public class XMLDataNamespaceHandler extends NamespaceHandlerSupport {

	/** {@inheritDoc} */
	@Override
	public void init() {
		try {
			registerBeanDefinitionParser("xmldata", new XMLDataBeanDefinitionParser());
		}
		catch (Exception e) {
			throw new BeanDefinitionStoreException("xmldata", e);
		}
	}
}
