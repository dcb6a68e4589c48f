package com.zalrizo.recorddata;

import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.BaseFieldsMetaData;

/**
 * An instance of this class is used to postprocess records
 * received from providers using {@link com.zalrizo.util.defaulting.Defaulter}
 * configured via an xml config.
 * Instance of this class should be initialized with the path to the xml config.
 * In the xml config IDefaulterHelper implementations can contain
 * only fields corresponding to the fields in the record.
 */
public class RDConfigurableProviderPostprocessor extends RDDefaulterBasedProviderPostprocessor<Object, Object, RDRecordDefaulterHelper> {

	public RDConfigurableProviderPostprocessor(String xmlConfigPath) throws BadConfigFileException {
        super(xmlConfigPath);
	}

	@Override
	protected RDRecordDefaulterHelper createHelper(BaseFieldsMetaData baseFieldsMetaData) {
		return new RDRecordDefaulterHelper(baseFieldsMetaData);
	}

	/**
	 * Points the single shared helper at the record; it is called while the base class holds the
	 * defaulter lock.
	 */
	@Override
	protected void reinitializeHelper(IRDRecord record) {
		getHelper().setRecord(record);
	}

}
