package com.zalrizo.eventsrvc.sockets;

import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.util.xml.XMLData;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ESDefaultAddressTranslator implements IESAddressTranslator {
	
	/**
	 * @brief	Name of a configuration list of optional network address translations.
	 */
	public static final String CFG_ADDRESS_TRANSLATION_LIST = "AddressTranslationList";

	/**
	 * @brief	Name of a configuration element on each translation required.
	 */
	public static final String CFG_ADDRESS = "Address";
	
	/**
	 * @brief	Enables translation from any local address to {@code localhost}.
	 * 
	 * Attempts at connection from localhost to localhost can succeed when a host
	 * that is reachable via several different IP addresses (e.g., Ethernets IP 
	 * address and a pre-defined virtual IP address reserved for the purpose of
	 * virtual gateway redundancy routing) wants to do so.
	 */
	public static final String ATTR_PREFER_LOOPBACK="preferLoopback";
	
	/**
	 * @brief	"From" address in a address translation list entry
	 */
	public static final String ATTR_FROM = "from";
	
	/**
	 * @brief	"To" address in a address translation list entry
	 */
	public static final String ATTR_TO = "to";

	
	protected Map<String,String> addressMap_ = new HashMap<String,String>();
	
	protected boolean preferLoopback_;
	
	public ESDefaultAddressTranslator(XMLData config) {
		
		XMLData translations = config.getDocumentPart(CFG_ADDRESS_TRANSLATION_LIST, false);
		
		if (null == translations) return;

		// preferLoopback is read only when the translation list is present; without it no address
		// is mapped to loopback.
		preferLoopback_ = translations.getAttributeBooleanValue(ATTR_PREFER_LOOPBACK, false);

		Iterator<?> docParts = translations.getDocumentPartsByTagName(CFG_ADDRESS);
		
		if (null == docParts) return;

		while (docParts.hasNext()) {
			XMLData docPart = (XMLData) docParts.next();
			
			// A bad entry is logged and skipped so the remaining entries still load.
			try {
				String from = docPart.getAttributeStringValue(ATTR_FROM);
				String to = docPart.getAttributeStringValue(ATTR_TO);
				
				// A later entry with the same "from" replaces an earlier one.
				addressMap_.put(from, to);
				
			} catch (Exception e) {
				EventService.getLogFacility().error().write(e);
			}
		}
	}
	
	/**
	 * @brief 	Converts an IP address per mapping configured via an XMLData instance on construction. 
	 * 
	 * If convert() is called with an address that was not configured in translation list,
	 * then the address is returned unmodified, effectively treating the address as an 
	 * indentity mapping. 
	 * 
	 * @param address
	 * @return 	NULL if {@code address} is NULL, else the translated address corresponding to {@code address}
	 */
	@Override
	public String convert(String address) {
		
		String converted = addressMap_.get(address);
		
		if (null == converted) {
			// A configured mapping wins over preferLoopback; the loopback name is used only for
			// unmapped addresses that resolve to this host.
			converted = preferLoopback_ && isLocal(address) ? getLoopbackAddress() : address;
		}
		
		EventService.getLogFacility().debug().write("ESDefaultAddressTranslator.convert(" + address + ") --> " + converted);
		
		return converted;
	}
	
	protected boolean isLocal(String address) {
		
		try {
			// A name that does not resolve counts as not local and is returned unchanged.
			return InetAddress.getLocalHost().equals(InetAddress.getByName(address));
		} catch (UnknownHostException e) {
			return false;
		}
	}
	
	protected String getLoopbackAddress() {
		return "localhost";
	}
}
