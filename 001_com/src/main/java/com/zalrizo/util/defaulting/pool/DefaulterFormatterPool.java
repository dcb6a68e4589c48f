/*
 * Creates a quick formatter for one format text and fields metadata through the shared
 * TextFormatter instance. The base pool keeps one per thread and metadata.
 */
package com.zalrizo.util.defaulting.pool;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.text.TextFormatter;

/**
 * Formatters of one text format (e.g. "Order $(ClOrdID) rejected").
 */
public class DefaulterFormatterPool extends AbstractDefaulterPool<TextFormatter.QuickFormatter> {

	public DefaulterFormatterPool(String format) {
		super(format);
	}

	protected TextFormatter.QuickFormatter create(String format, IFieldsMetaData fieldsMetaData) {
		return TextFormatter.getInstance().createQuickFormatter(format, fieldsMetaData);
	}
}
