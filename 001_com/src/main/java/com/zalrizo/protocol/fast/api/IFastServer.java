package com.zalrizo.protocol.fast.api;

import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.diagnose.IFastDiagnosticControl;
import com.zalrizo.protocol.fast.error.FastException;
import com.zalrizo.protocol.fast.error.FastSessionResetException;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * <p>This interface defines a standard to the functional API for a FAST server
 * to be implemented by diverse FAST protocol APIs.</p>
 */

public interface IFastServer extends IFastDiagnosticControl
{
    /**
     * <p>This method is used to send binary data to selected FAST clients</p>
     *
     * @param template
     *            The FTD containing the template ID and instruction set of the
     *            message or null if message does not carry an FTD
     * @param message
     *            The message object to transmit
     * @param sessions
     *            A list of session objects representing the recipients of the message
     * @param isLast
     *            Boolean indicating if send action is last in a batch (source buffer).
     * @param resetSession
     *            Boolean indicating if session (compresion dictionary) should
     *            be reset =false means session not reset =true session reset
     * @return An int representing token associated with this send batch.
     * @throws FastSessionResetException
     *             if the session has been reseted
     * @throws IOException
     *             If an I/O error occurs.
     */
    int sendMessage(FastMessageTemplate template, IFastMessage message,
            Collection<IFastSessionHandle> sessions, boolean isLast, boolean resetSession)
            throws FastSessionResetException, IOException;

    /**
     * <p>This method is used to send binary data to all FAST clients.</p>
     *
     * @param template
     *            The optional FastMessageTemplate object containing FAST message ID
     *            and FAST instruction set code of the message object to be transmitted to receiving parties.
     * @param message
     *            The message object to transmit
     * @param isLast
     *            Boolean indicating if this send action is to be last in a batch (source buffer).
     * @param resetSession
     *            Boolean indicating if session (compresion dictionary) should
     *            be reset =false means session not reset =true session reset
     * @return An int representing token associated with this send batch.
     * @throws FastSessionResetException
     *             if the session has been reseted
     * @throws IOException
     *             If an I/O error occurs.
     */
    int sendMessageToAll(FastMessageTemplate template, IFastMessage message,
            boolean isLast, boolean resetSession) throws FastException, FastSessionResetException,
            IOException;

    /**
     * @throws Exception
     *             if an exceptional occurs during open FAST protocol stack.
     */
    void open() throws Exception;

    /**
     * @return whether this server is open and ready, ie usable.
     */
    boolean isOpen();

    /**
     * <p>This method is used to send a {@link FastMessageTemplate FAST Message Template} to recipients in the FAST session.</p>
     *
     * @param template
     *            The template to send to listed sessions
     * @param sessions
     *            - A list of session objects representing the
     *            recipients of the message
     * @throws FastException
     *             If an error that is not visible to user occures during processing
     * @throws FastSessionResetException
     *             if the session has been reseted
     * @throws IOException
     *             If an I/O error occurs.
     */
    void registerTemplate(FastMessageTemplate template, List<IFastSessionHandle> sessions) throws FastException, FastSessionResetException, IOException;


    /**
     * <p>This method is used to send a {@link FastMessageTemplate FAST Message Template} to all recipients in the FAST session.</p>
     *
     * @param template
     *            The template to send to all sessions
     * @throws FastException
     *             if a problem occurs, e.g. the template is rejected
     * @throws IOException
     *             If an I/O error occurs.
     */
    void registerTemplate(FastMessageTemplate template)
    throws FastException, FastSessionResetException, IOException;

    /**
     * <p>This method is used to send {@link FastMessageTemplate FAST MessageTemplate}s to recipients in the FAST session.</p>
     *
     * @param templates
     *            The list of templates to send to listed sessions
     * @param sessions
     *            - A list of session objects representing the recipients of the messages
     * @throws FastException
     *             If an error that is not visible to user occures during processing
     * @throws FastSessionResetException
     *             if the session has been reseted
     * @throws IOException
     *             If an I/O error occurs.
     */
    void sendTemplates(List<FastMessageTemplate> templates, List<IFastSessionHandle> sessions)
    throws FastException, FastSessionResetException, IOException;

    /**
     * Obtains all sessions currently opened.
     *
     * @return the session handles.
     */
    IFastSessionHandle[] getAllSessionHandles();

    /**
     * Obtains a session at index m within the opened sessions.
     *
     * @param m
     *            a zero-based index
     * @return a session.
     */
    IFastSessionHandle getSessionHandle(int m);

    /**
     * <p>Closes the connection with the specified session.</p>
     *
     * @param sessionHandle the session to close
     */
    void closeSession(IFastSessionHandle sessionHandle);

    /**
     * Closes the server.
     */
    void closeServer();
}
