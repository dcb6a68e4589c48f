package com.zalrizo.eventsrvc.sockets;

public interface IESAddressTranslator {

	/**
	 * @brief	Optional XML attribute that specifies the IESAddressTranslator object to use.
	 */
	public static final String CFG_ADDRESS_TRANSLATOR_IMPL = "addressTranslatorImpl";
	
	/**
	 * @brief 	Ability to convert an external IP address to an internal
	 * 			one. This is useful in the case where a mobile computer
	 * 			connects to a VPN. While its actual IP address is 192.168.2.12, 
	 * 			while connected on the network at the remote location, its IP
	 * 			address is 10.17.2.12.
	 * 
	 * @param address
	 * @return 	the translated address corresponding to {@code address}
	 */
	String convert(String address);
}
