/*
 * Thrown when a format pattern is given for an unsupported field type.
 */
package com.zalrizo.report.util.importexport.formathelpers;

public class RPTImportExportFormatPatternHelperNotSupportedForFieldException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
}
