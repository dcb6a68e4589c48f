package com.zalrizo.eltrader.engine;

import com.zalrizo.util.xml.XMLData;

import javax.annotation.Nonnull;

/**
 * Gives a preprocessor its connection name and its settings while configure runs. None of the
 * three getters returns null.
 */
public interface IELTMessagePreprocessorContext {

    /**
     * Returns a name of the connection to which this message preprocessor is attached.
     *
     * @return 'safe' name of a connection. Never returns null
     */
    @Nonnull
    ELTConnectionName getConnectionName();

    /**
     * Returns configuration properties of a connection.
     * @return 'safe' connection properties. Never returns null.
     * @see IELTConnectionConfig
     */
    @Nonnull
    XMLData getConnectionProperties();

    /**
     * Returns configuration properties of this preprocessor.
     *
     * @return 'safe' preprocessor properties. Never returns null
     */
    @Nonnull XMLData getPreprocessorProperties();
}
