/*
 * Holds the connection name, the connection's XML properties and the preprocessor's XML
 * properties, passed in together at construction and returned unchanged through the
 * IELTMessagePreprocessorContext getters. The fields are final and nothing mutates them here, so
 * the context holds the same three references for its whole lifetime.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.util.xml.XMLData;

import javax.annotation.Nonnull;

/**
 * Package-private and final, so it is built only inside this package and cannot be subclassed.
 */
final class ELTMessagePreprocessorContext implements IELTMessagePreprocessorContext
{
    //----------------------------------------------------------------------
    //
    // Fields class
    //
    //----------------------------------------------------------------------   
    @Nonnull private final ELTConnectionName connectionName;
    /**
     * Both property sets are stored as given, so a getter returns the caller's XMLData object
     * itself.
     */
    @Nonnull private final XMLData connectionProperties;
    @Nonnull private final XMLData preprocessorProperties;
    
    
    //----------------------------------------------------------------------
    //
    // Construction
    //
    //----------------------------------------------------------------------  
    ELTMessagePreprocessorContext(@Nonnull ELTConnectionName connectionName,
                                  @Nonnull XMLData connectionProperties,
                                  @Nonnull XMLData preprocessorProperties)
    {
        // The @Nonnull markers are annotations only; this constructor stores whatever is passed
        // without checking it.
        this.connectionName = connectionName;
        this.connectionProperties = connectionProperties;
        this.preprocessorProperties = preprocessorProperties;
    }


    //----------------------------------------------------------------------
    //
    // Implementation of IELTMessagePreprocessorContext interface
    //
    //----------------------------------------------------------------------  
    @Nonnull public ELTConnectionName getConnectionName()
    {
        return connectionName;
    }

    @Nonnull public XMLData getConnectionProperties()
    {
        return connectionProperties;
    }

    @Nonnull public XMLData getPreprocessorProperties()
    {
        return preprocessorProperties;
    }
}
