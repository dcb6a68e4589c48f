/*
 * Keeps the last consumed message ids of each connection in an XML file, with one Connection
 * element per connection name and one attribute per id type. initialize loads the file if it
 * exists and indexes its Connection elements by their name attribute; the getters read attributes
 * from that in-memory index. Each persist method updates the matching attribute, creating the
 * connection element, and the whole document when absent, and then rewrites the entire file.
 * Nothing is read back from the file after initialize, so the in-memory document supplies every
 * value while the instance lives.
 */
package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.PrimeNumbers;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.Iterator;

/**
 * This class used for persist run time info to persistent storage.
 */
public class ELTFileLastConsumedMessageIdPersister extends ELTAbstractLastConsumedMessageIdPersister {

    private static final boolean debugEnabled = false;

    /**
     * Root element name of the document built from scratch when no file existed at initialize.
     */
    private static final String ROOT_TAG = "ConnectionMessageIds";

    private String filePath;
    private XMLData document;
    /**
     * Maps a connection name to the element that saveMessageId updates before it writes the
     * document out.
     */
    private HashMap<String, XMLData> connectionDataByName = new HashMap<String, XMLData>(
            PrimeNumbers.getNearestGreaterPrime(10));

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(String resource) throws BadConfigInfoException, PersistentStorageException {
        // The path is kept even when the file is missing, because the first save writes to it.
        filePath = resource;

        if (null == filePath || filePath.length() < 1) {
            throw new BadConfigInfoException("Configuration cannot be empty.");
        }

        try {
            // read data
            if (ResourceLoader.doesResourceExist(filePath)) {
                final byte[] documentTxt = ResourceLoader.load(filePath);
                document = XMLData.valueOf(new String(documentTxt));
                Iterator iter = document.getDocumentPartsByTagName("Connection");
                while (iter.hasNext()) {
                    final XMLData connData = (XMLData) iter.next();
                    String connName = connData.getAttributeStringValue("name", null);
                    // An element without a name is still stored, under the null key, which
                    // getMessageId never looks up because it rejects empty names.
                    if (null == connName) {
                        ELTSystem.getLogFacility().warning().write(
                                filePath + " contains unnamed connection element.");
                    } // if
                    // A later element with the same name replaces the earlier one in the map.
                    connectionDataByName.put(connName, connData);
                }// while
            } // if
        } // try
        catch (ResourceLoaderException e) {
            throw new PersistentStorageException(e);
        } // catch
    } // initialize

    // getters
    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized int getLastConsumedAdminMessageFromCounterPartyId(ELTConnectionName connectionName)
            throws PersistentStorageException {

        return getMessageId(connectionName.getName(),
                ELTConnectionMessageIdType.ADMIN_FROM_COUNTERPARTY);
    } // getLastConsumedAdminMessageFromCounterPartyId

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized int getLastConsumedAdminMessageToCounterPartyId(ELTConnectionName connectionName)
            throws PersistentStorageException {

        return getMessageId(connectionName.getName(),
                ELTConnectionMessageIdType.ADMIN_TO_COUNTERPARTY);
    } // getLastConsumedAdminMessageToCounterPartyId

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized int getLastConsumedAppMessageFromCounterPartyId(ELTConnectionName connectionName)
            throws PersistentStorageException {

        return getMessageId(connectionName.getName(),
                ELTConnectionMessageIdType.APP_FROM_COUNTERPARTY);
    } // getLastConsumedAppMessageFromCounterPartyId

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized int getLastConsumedAppMessageToCounterPartyId(ELTConnectionName connectionName)
            throws PersistentStorageException {

        return getMessageId(connectionName.getName(), ELTConnectionMessageIdType.APP_TO_COUNTERPARTY);
    } // getLastConsumedAppMessageToCounterPartyId

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized int getLastConsumedResentMessageId(ELTConnectionName connectionName)
            throws PersistentStorageException {

        return getMessageId(connectionName.getName(), ELTConnectionMessageIdType.RESENT);
    } // getLastConsumedResentMessageId

    // setters
    /**
     * {@inheritDoc}
     */
    @Override
    protected synchronized void persistAdminMessageFromCounterPartyId(String connName, int messageId)
            throws PersistentStorageException {

        saveMessageId(connName, ELTConnectionMessageIdType.ADMIN_FROM_COUNTERPARTY, messageId);
    } // persistAdminMessageFromCounterPartyId

    /**
     * {@inheritDoc}
     */
    @Override
    protected void persistAdminMessageToCounterPartyId(String connName, int messageId)
            throws PersistentStorageException {

        // Not synchronized itself, but saveMessageId is, so writes still run one at a time on this
        // instance.
        saveMessageId(connName, ELTConnectionMessageIdType.ADMIN_TO_COUNTERPARTY, messageId);
    } // persistAdminMessageToCounterPartyId

    /**
     * {@inheritDoc}
     */
    @Override
    protected void persistAppMessageFromCounterPartyId(String connName, int messageId)
            throws PersistentStorageException {

        saveMessageId(connName, ELTConnectionMessageIdType.APP_FROM_COUNTERPARTY, messageId);
    } // persistAppMessageFromCounterPartyId

    /**
     * {@inheritDoc}
     */
    @Override
    protected void persistAppMessageToCounterPartyId(String connName, int messageId)
            throws PersistentStorageException {

        saveMessageId(connName, ELTConnectionMessageIdType.APP_TO_COUNTERPARTY, messageId);
    } // persistAppMessageToCounterPartyId

    /**
     * {@inheritDoc}
     */
    @Override
    protected void persistResentMessageId(String connName, int messageId)
            throws PersistentStorageException {

        saveMessageId(connName, ELTConnectionMessageIdType.RESENT, messageId);
    } // persistResentMessageId

    /**
     * Returns Integer.MIN_VALUE when the connection has no element or the element lacks the
     * attribute for this id type; attribute names are the enum constant names.
     */
    private final int getMessageId(String connName, ELTConnectionMessageIdType id)
            throws PersistentStorageException {
        if (null == connName || connName.length() < 1) {
            throw new IllegalArgumentException("ConnectionName cannot be empty.");
        } // if

        int result = Integer.MIN_VALUE;

        XMLData connData = connectionDataByName.get(connName);
        if (null == connData) {
            return result;
        } // if

        result = connData.getAttributeIntegerValue(id.name(), Integer.MIN_VALUE);

        return result;
    } // getMessageId

    private final synchronized void saveMessageId(String connName, ELTConnectionMessageIdType id,
            int msgId) throws PersistentStorageException {

        if (null == connName || connName.length() < 1) {
            throw new IllegalArgumentException("ConnectionName cannot be empty.");
        } // if

        // Rejects an id that the type does not accept, before anything is changed.
        if (!id.doesBelong(msgId)) {
            throw new IllegalArgumentException("ConnectionMessageId '" + msgId + "' is not "
                    + id.name());
        } // if

        XMLData connData = connectionDataByName.get(connName);

        // The first save for a connection adds its element, and builds the whole document too if
        // initialize found no file.
        if (null == connData) {
            // create a new element
            connData = createConnectionElement(connName);
            connectionDataByName.put(connName, connData);
        } // if

        connData.setAttributeValue(id.name(), msgId);

        try {
            // The whole document is rewritten on every save, so the file holds the latest ids of
            // all connections; a failure here surfaces as PersistentStorageException after the
            // in-memory value has already changed.
            String txt = document.stringValue(XMLData.FORMAT_MULTI_LINE, true, 4);
            ResourceLoader.save(filePath, txt.getBytes());
        } // try
        catch (Exception e) {
            throw new PersistentStorageException(e);
        } // catch
    } // saveMessageId

    private final XMLData createConnectionElement(String connName) {
        if (null == connName || connName.length() < 1) {
            throw new IllegalArgumentException("ConnectionName cannot be empty.");
        } // if

        if (null == document) {
            createDocument();
        } // if

        // The element is created by document and appended under its root, so it is written out
        // with the rest of the document.
        XMLData connData = new XMLData(document
                .createNewElement("Connection"));

        document.getDocumentRoot().appendChild(connData.getDocumentRoot());

        connData.setAttributeValue("name", connName);

        return connData;
    } // createConnectionElement

    private XMLData createDocument() {
        XMLData doc = new XMLData();
        doc.setDocumentRoot(doc.createNewElement(ROOT_TAG));
        // Assigns document as a side effect, which createConnectionElement relies on, since it
        // ignores the return value.
        document = doc.getDocumentPart(ROOT_TAG);

        return document;
    } // createDocument

    /**
     * Prefixes the text with a newline and "!!!" so that it stands out in the debug log.
     */
    private static final void logDebug(String text) {
        ELTSystem.getLogFacility().debug().write("\n !!!" + text);
    } // logDebug
} // ELTFileLastConsumedMessageIdPersister
