/*
 * Makes a fresh, empty DefaultBin for any key; the config passed to the second constructor and the
 * manager are ignored.
 */
package com.zalrizo.util.multibin;

import com.zalrizo.util.xml.XMLData;

public class DefaultBinFactory<Key, T> implements IBinFactory<Key, T> {

    public DefaultBinFactory(){
    }

    public DefaultBinFactory( XMLData config ) {}

    public void setMultiBinManager( IMultiBinManager multiBinManager ) {}

    public IBin<T> createBin( Key binKey ) {
        return new DefaultBin<T>();
    }

    public void close() {}
}
