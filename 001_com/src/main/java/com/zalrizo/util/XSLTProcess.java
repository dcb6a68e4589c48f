/*
 * Command-line XSLT runner. args[0] is the stylesheet and args[1] is the XML file. The
 * transformation result overwrites that XML file, which is then reformatted through XMLBeautify.
 * Sources are opened as local files or URLs depending on the path. Relative references in the
 * stylesheet are resolved against the including document's location by the nested URIResolver.
 */
package com.zalrizo.util;

import com.zalrizo.util.xml.XMLBeautify;
import com.zalrizo.util.xml.XMLDataUtil;
import com.zalrizo.util.xml.XMLImplemenation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XSLTProcess
{
	public static void main( String[] args) throws TransformerException, IOException
	{
		XMLDataUtil.adjustXMLValidCharacters();
		// Fewer than two arguments causes an ArrayIndexOutOfBoundsException here.
		String xsltFileName = args[0], xmlFileName = args[1];
		Source xmlSource = createSource(xmlFileName);
		Source xsltSource = createSource(xsltFileName);
		// The result is held in memory because the output target is the input file, and opening a
		// FileOutputStream on it truncates it.
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		TransformerFactory transFactory = XMLImplemenation.createTransformerFactory();
		transFactory.setURIResolver( new URIResolver() );
		transFactory.newTransformer(xsltSource).transform(xmlSource, new StreamResult( bOut));

		// the transformation result replaces the input XML file
		File file = new File(xmlFileName);
		FileOutputStream fOut = new FileOutputStream( file);
		fOut.write( bOut.toByteArray());
		XMLBeautify.XMLByPathBeautify( XMLBeautify.Operation.beautify, file, true);
	}
	
	// paths without a scheme (or with a drive letter) are treated as local files, others as URLs
	private static Source createSource( String path) throws IOException
	{
		if( path.indexOf( ':') < 2)
		{
			return new StreamSource( new File( path));
		}
		else
		{
			// The path is passed as the system id so that relative references inside this source
			// can be resolved against it.
			return new StreamSource( new URL( path).openStream(), path);
		}
	}
	
	private static class URIResolver implements javax.xml.transform.URIResolver
	{
		public Source resolve( String href, String base) throws TransformerException
		{
			try
			{
				int index = base.lastIndexOf( '/');
				return createSource( base.substring( 0, index + 1) + href);
			} 
			catch( IOException e)
			{
				// IOException is wrapped because resolve may only throw TransformerException.
				throw new TransformerException( e);
			}
		}
	}
}
