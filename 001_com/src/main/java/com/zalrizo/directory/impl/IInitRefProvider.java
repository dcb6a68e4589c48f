/*
 * Supplies a string reference for an adapter, found either from outward adapter properties or from
 * an adapter kind and name, with an attempt count per reference.
 */
package com.zalrizo.directory.impl;

import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.xml.XMLData;

public interface IInitRefProvider {
    public  String getInitialReference(XMLData outwardAdapterProperties, int attemptsPerInitRef) throws CannotConnectException;
    public  String getInitialReference(String adapterKind, String adapterName, int attemptsPerInitRef);

}
