/*
 * Compiles a report template loaded by id into JasperReports' compiled form entirely in memory and
 * hands the result back as a stream.
 */
package com.zalrizo.report.export.jasperreports;

import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.util.JRProperties;

/**
 * Helper for compiling report template to InputStream.
 */
public class RPTJasperCompilationHelper {
	/**
	 * Assembles the property key net.sf.jasperreports.compiler.xml.validation.
	 */
	private final static String XML_VALIDATION_PROPERTY =
				(new StringBuilder("")).append("net").append('.').append("sf").append('.').append("jasperreports")
				.append('.').append("compiler").append('.').append("xml").append('.').append("validation").toString();
	
	
	public static InputStream getCompiledReportAsInputStream(String reportId) throws ResourceLoaderException, JRException {
		
		// JRProperties holds global settings, so enabling validation here also applies to every
		// later compilation in the same JVM.
		JRProperties.setProperty(XML_VALIDATION_PROPERTY, true);		

		/* Load report template stream into a byte array */
		byte[] jrxml = ResourceLoader.load(reportId);

		/* Pass it to compiler */
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(jrxml);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		JasperCompileManager.compileReportToStream(byteArrayInputStream, buffer);
		
		// The compiled report is buffered whole and returned as a new stream over those bytes.
		return new ByteArrayInputStream(buffer.toByteArray());
	}
}
