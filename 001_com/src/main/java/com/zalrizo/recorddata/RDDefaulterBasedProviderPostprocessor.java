package com.zalrizo.recorddata;

import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.BaseFieldMetaData;
import com.zalrizo.util.BaseFieldsMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.defaulting.Defaulter;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.defaulting.rules.IDefaulterRulesContainer;
import com.zalrizo.util.defaulting.xml.XMLDefaulterRulesContainerConverter;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

/**
 * An instance of this class is used to postprocess records
 * received from providers using {@link com.zalrizo.util.defaulting.Defaulter}
 * configured via an xml config.
 * Instance of this class should be initialized with the path to the xml config.
 * <p>
 * The used {@link IDefaulterHelper} implementation is created by inheritors,
 * which also reinitialize the helper with each processed record before
 * {@link com.zalrizo.util.defaulting.Defaulter#applyDefaulting(IDefaulterHelper, boolean)}.
 * <p>
 * Accesses the Defaulter instance in a synchronized way, so that
 * only one thread works with the Defaulter at a time.
 */
public abstract class RDDefaulterBasedProviderPostprocessor
     <KeyType, ValueType, HelperType extends IDefaulterHelper<KeyType, ValueType>>
implements IRDProviderPostprocessor {

	private Defaulter defaulter;
	private HelperType helper;

	protected abstract HelperType createHelper(BaseFieldsMetaData fieldsMetadata);

	protected abstract void reinitializeHelper(IRDRecord record);

	/**
	 * Loads and parses the rules once; any load, parse or rule error is wrapped in
	 * BadConfigFileException.
	 */
	public RDDefaulterBasedProviderPostprocessor(String xmlConfigPath) throws BadConfigFileException {
		try {
			XMLData xml = XMLData.valueOfUrlWithException(xmlConfigPath);
			IDefaulterRulesContainer tempContainer = XMLDefaulterRulesContainerConverter.getSharedInstance().
				    convertFromXMLData(xmlConfigPath, xml);
			this.defaulter = new Defaulter(tempContainer);
		} catch (ResourceLoaderException | XMLBadDataException | DefaulterException ex) {
			throw new BadConfigFileException(ex);
		}
	}

	@Override
	public void initialize(IRDRecordFacilityForProvider recordFacility) {
		
		// The cast assumes the facility is an RDRecordFacility; any other implementation throws
		// ClassCastException here.
		IFieldsMetaData recordMetaData = ((RDRecordFacility) recordFacility).getConfigProvider().getFieldsMetaData();
		BaseFieldsMetaData tempFieldsMetaData = new BaseFieldsMetaData(
				recordMetaData.getFieldCount(),
				0.75f);
		IFieldMetaData [] fields = recordMetaData.getAllFieldMetaDatas();
		for (int i = 0, n = recordMetaData.getFieldCount(); i < n; i++) {
			RDFieldMetaData rFieldMeta = (RDFieldMetaData) fields[i];
			IFieldMetaData tFieldMeta = new BaseFieldMetaData(
				rFieldMeta.getName(),
				rFieldMeta.getType());
			tempFieldsMetaData.addFieldMetaData(tFieldMeta);
		}
		
		// The helper is created here, not in the constructor, so process must not run before
		// initialize.
		this.helper = createHelper(tempFieldsMetaData);
	}

	@Override
	public void process(IRDRecord record, IRDRecordFieldChecker checker) {
		// One helper is shared by all threads, so it is re-pointed and used under the defaulter
		// lock.
		synchronized (getDefaulter()) {
			reinitializeHelper(record);

			try {
				getDefaulter().applyDefaulting(getHelper(), true);
			} catch (DefaulterException e) {
				// Defaulting errors are logged and the record passes on as is rather than being
				// rejected.
				GlobalSystem.getLogFacility().error().write(e);
			}
		}
	}

	protected HelperType getHelper(){
		return helper;
	}

	protected Defaulter getDefaulter() {
		return defaulter;
	}
}
