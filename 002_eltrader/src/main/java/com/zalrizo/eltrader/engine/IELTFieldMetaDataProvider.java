/*
 * Looks up field metadata by field id within a given protocol version string.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.util.AbstractFieldMetaData;

public interface IELTFieldMetaDataProvider {
	public AbstractFieldMetaData getFieldMetaData(int fieldId, String protocolVersion);
}
