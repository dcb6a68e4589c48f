package com.zalrizo.protocol.fast.api;

import com.zalrizo.protocol.IConnectorListener;
import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.diagnose.IFastDiagnosticControl;
import com.zalrizo.protocol.fast.error.FastException;
import com.zalrizo.protocol.fast.error.FastSessionResetException;

import java.io.IOException;

/**
 * <p>This interface defines a standard to the functional API for a FAST client
 * to be implemented by diverse FAST protocol APIs.</p>
 *
 */
public interface IFastClient extends IFastDiagnosticControl
{

    /**
     * @param template
     *            the optional FTD consisting of template ID and instruction set
     * @throws FastException
     *             if a problem occurs, e.g. the template is rejected
     * @throws IOException
     *             If an I/O error occurs
     */
    void registerTemplate(FastMessageTemplate template)
            throws FastException, FastSessionResetException, IOException;

    /**
     * <p>This method is used to send binary data to FAST server</p>
     *
     * @param template
     *            The FTD containing the template ID and instruction set of the
     *            message or null if message does not carry an FTD
     * @param message
     *            The message object to transmit
     * @param resetSession
     *            Boolean indicating if session (compresion dictionary) should
     *            be reset =false means session not reset =true session reset
     * @param isLast
     *            Boolean indicating if send action is last in a batch (source buffer).
     * @return An int result of the send
     * @throws FastSessionResetException
     *             if the session has been reseted
     * @throws IOException
     *             If an I/O error occurs.
     */
    int sendMessage(FastMessageTemplate template, IFastMessage message,
            boolean resetSession, boolean isLast) throws FastSessionResetException, IOException;

    /** <p>This method is used to open the connection with remote FAST server.</p>
     * @throws Exception  if an exceptional occurs during open FAST protocol stack.
     */
    void open() throws Exception;

    /** <p>This method is used to open the connection with remote FAST server. User can register a listener to act with the fast protocol stack.</p>
     * @param listener A fast connector listener implemented by user, to control the fast protocol stack.
     * @throws Exception  if an exceptional occurs during open FAST protocol stack.
     */
    void open(IConnectorListener listener) throws Exception;

    /**
     * @return  whether this client is open and ready, ie usable.
     */
    boolean isOpen();

    /**
     * @return  fast protocol stack's session handle.
     */
    IFastSessionHandle getSession();
    /**
     * Closes the connection between FAST client and server.
     */
    void closeSession();
}
