/*
 * Turns an xmldata element in a Spring configuration into a bean definition for XMLData. The
 * constructor compiles an XSL stylesheet once. Each parse runs a fresh transformer from that
 * stylesheet over the element. It then registers the text output as the argument of XMLData's
 * static valueOfWithException factory method, so the container builds the bean from the
 * transformed string.
 */
package com.zalrizo.util.spring;

import com.zalrizo.util.xml.XMLData;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.w3c.dom.Element;

/**
 * <p>XMLDataBeanDefinitionParser class.</p>
 *
 * Parses the <code>xmldata</code> XML tag.
 */
public class XMLDataBeanDefinitionParser extends AbstractSingleBeanDefinitionParser {

	private final Templates templates;

	public XMLDataBeanDefinitionParser() throws IOException, TransformerException {
		String resourceName = "xmldata-transform.xsl";
		// The relative resource name is resolved in this class's package, and a missing stylesheet
		// makes construction fail.
		InputStream stream = XMLDataBeanDefinitionParser.class.getResourceAsStream(resourceName);
		if (stream == null)
			throw new FileNotFoundException(resourceName);
		try {
			// Compiled Templates can be shared across threads, but each Transformer serves one
			// transformation at a time, so doParse creates its own.
			templates = TransformerFactory.newInstance().newTemplates(new StreamSource(stream));
		}
		finally {
			stream.close();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected Class<?> getBeanClass(Element element) {
		return XMLData.class;
	}

	/** {@inheritDoc} */
	@Override
	protected void doParse(Element element, BeanDefinitionBuilder builder) {
		try {
			StringWriter writer = new StringWriter();
			try {
				Transformer transformer = templates.newTransformer();
				transformer.transform(new DOMSource(element), new StreamResult(writer));
			}
			catch (TransformerException e) {
				throw new BeanDefinitionStoreException("xmldata", e);
			}
			finally {
				// Closing a StringWriter has no effect, so its contents can still be read
				// afterwards.
				writer.close();
			}
			// Because getBeanClass returns XMLData, the factory method is looked up as a static
			// method on XMLData.
			builder.setFactoryMethod("valueOfWithException");
			builder.addConstructorArgValue(writer.toString());
		}
		catch (IOException e) {
			throw new BeanDefinitionStoreException("xmldata", e);
		}
	}
}
