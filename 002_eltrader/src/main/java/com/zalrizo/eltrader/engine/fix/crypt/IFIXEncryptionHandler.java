package com.zalrizo.eltrader.engine.fix.crypt;

import com.zalrizo.eltrader.message.ELTBadCRCException;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.AccessibleByteArrayOutputStream;
import com.zalrizo.util.BadInputStreamException;
import com.zalrizo.util.crypt.CryptException;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;

/**
 * Contract for a pluggable FIX session encryption scheme; implementations are driven per
 * connection through these callbacks.
 */
public interface IFIXEncryptionHandler
{
    void setConnectionProperties(XMLData connectionProperties);


    /**
     * Method 'startNewSession'. Called when new login message will be sent.
     *  Used for opening/creating new input/output encryption session.
     */
    void startNewSession();
    
    /**
     * Method 'setConnectionPort'. Is used to set port on which
     * connection occured.
     * 
     * @param port
     */
    void setConnectionPort(int port);
    
    /**
     * Value reported as the session's encryption method; its meaning is set by each
     * implementation.
     */
    int getEncryptionMethod();
    
    /**
     * Returns the message to send in place of the given one, which may be the same instance or a
     * new one.
     */
    ELTMessage encryptMessage(ELTMessage message) throws IOException, CryptException;

    /**
     * Method 'decryptMessage'
     * 
     * @param message
     * @param logStream 
     * @param suppressLogging If true then messages and warnings should be logged only with error priority.
     */
    ELTMessage decryptMessage(ELTMessage message, AccessibleByteArrayOutputStream logStream, boolean suppressLogging) 
        throws BadInputStreamException, ELTBadCRCException, IOException, CryptException;
    
    /**
     * Validates connection settings up front and signals a bad configuration through
     * CryptException.
     */
    void checkConnectionProperties(XMLData connectionProperties) throws CryptException;
}
