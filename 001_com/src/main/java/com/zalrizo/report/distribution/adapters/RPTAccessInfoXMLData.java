package com.zalrizo.report.distribution.adapters;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

/**
 * Provides access information for distributed element's remote access
 */
public class RPTAccessInfoXMLData extends XMLData implements
		IRPTAccessInfoData {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Root tag and attribute names of the XML form; changing them breaks parsing of strings
	 * already produced.
	 */
	static final String ACCESS_INFO_TAG = "accessInfo";
	static final String ADAPTER_KIND = "kind";
	static final String ADAPTER_REFERENCE = "reference";
	

	public RPTAccessInfoXMLData(String kind, String reference) {
		setDocumentRoot(createNewElement(ACCESS_INFO_TAG));
		setAdapterKind(kind);
		setAdapterReference(reference);
	}
	
	/**
	 * Parses access info from its XML string form.
	 */
	public RPTAccessInfoXMLData(String format) {
		// A string that cannot be parsed is logged and leaves the object without a parsed root, so
		// later reads may give nothing useful.
		try {
			setDocumentRoot(XMLData.valueOfWithException(format).getDocumentRoot());
		} catch (XMLBadDataException e) {
			GlobalSystem.getLogFacility().error().write("Cannot parse access info string: " + format, e);
		} 
	}
	
	/**
	 * Returns report's name for remote invocation, manager's name for remote 
	 * manager calls, domain name for remote domain calls.
	 * @return name used for remote access to the element
	 */
	@Override
	public String getAdapterReference() {
		// Null when the attribute is absent, unlike the kind, which defaults to an empty string.
		return getAttributeStringValue(ADAPTER_REFERENCE, null);
	}
	
	/**
	 * Returns descriptor of requested entity.
	 * @return descriptor of requested entity
	 */
	@Override
	public String getAdapterKind() {
		return getAttributeStringValue(ADAPTER_KIND, "");
	}
	
	public void setAdapterKind(String kind) {
		setAttributeValue(ADAPTER_KIND, kind);
	}
	
	public void setAdapterReference(String reference) {
		setAttributeValue(ADAPTER_REFERENCE, reference);
	}
	
	protected XMLData getAccessInfoElement() {
		return getDocumentPart(ACCESS_INFO_TAG);
	}

}
