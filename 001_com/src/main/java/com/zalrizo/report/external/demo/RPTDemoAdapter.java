/*
 * Feeds report listeners from a reply file. A SAX parser reads a table of tr rows that hold th
 * header cells and td data cells, and each data row is turned into a record event through the
 * injected record converter. A complete-state request registers the listener and, unless a reply
 * is already pending, starts parsing on a background thread. The parse callbacks share the cell
 * buffers and the waitingForReply and processingReply flags. startDocument announces the reply,
 * and each finished row after the first emits a context event once and then a record event.
 * endDocument closes the reply and resets state for the next request.
 */
package com.zalrizo.report.external.demo;

import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTContextEvent;
import com.zalrizo.report.RPTDefaultEventSource;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTFlushEvent;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.external.RPTExternalAdapter;
import com.zalrizo.report.external.RPTExternalAdapterSpec;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.util.GlobalSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.ParserFactory;

public class RPTDemoAdapter extends RPTExternalAdapter implements DocumentHandler
{
    /**
     * Spec parameter naming the reply file that is parsed for every request.
     */
    protected static final String PARAMETER_REPLY = "reply";

    /**
     * The row tag is matched ignoring case, while the header and data cell tags must match
     * exactly.
     */
    protected static final String ELEMENT_ROW        = "tr";
    protected static final String ELEMENT_HEADER_CELL = "th";
    protected static final String ELEMENT_CELL        = "td";

    private IRPTDemoRequestConverter requestConverter;
    private IRPTDemoRecordConverter recordConverter;

    /**
     * Stays null when the reply file does not exist or the SAX parser cannot be built; parseFile
     * then starts no thread.
     */
    private Parser parser;
    private String replyFileName;

    /**
     * Event source that holds listeners per query; the adapter pushes every state event through it
     * rather than letting it answer requests itself.
     */
    protected class WaitingListenerManager extends RPTDefaultEventSource
    {
        protected void sendEmptyStateToQueryListeners(IRPTStateQuery query)
        {
            // Sends a state event for the query whose only event is a flush event.
            sendStateEventToQueryListeners(new RPTStateEvent(RPTDemoAdapter.this, new RPTEvent[] { new RPTFlushEvent(RPTDemoAdapter.this) }, query, false));
        }

        protected void sendStateEventToQueryListeners(RPTStateEvent rptStateEvent)
        {
            fireRPTEvent(rptStateEvent);
        }

        protected void sendEventToQueryListeners(RPTEvent rptEvent, IRPTStateQuery query)
        {
            fireRPTEventForQuery(rptEvent, query);
        }

        protected void removeQueryListeners(IRPTStateQuery query)
        {
            // Drops the listeners registered for that query from the inherited querySources_, so
            // they are not reached by later events sent for that query.
            querySources_.remove(query);
        }

        /**
         * Does nothing: state is produced only when the adapter parses the reply file.
         */
        public void requestState(IRPTEventListener listener, IRPTStateQuery query)
        {
        }

        protected void removeAllListeners()
        {
            querySources_.clear();
        }
    }

    private WaitingListenerManager listenerManager = new WaitingListenerManager();

    /**
     * Query of the latest accepted request; every state event sent during parsing carries it, and
     * endDocument clears it.
     */
    private IRPTStateQuery stateQuery = null;
    /**
     * Built from the first data row of a reply and reset to null by endDocument; while it is
     * non-null, header cells are rejected.
     */
    private RPTRecordEventContext recordEventContext = null;
    /**
     * Set when a parse is launched and cleared by startDocument or abortReply; while it is true,
     * further requests only add listeners.
     */
    private boolean waitingForReply = false;
    /**
     * True between startDocument and endDocument; requests arriving in that window are rejected.
     */
    private boolean processingReply = false;

    private boolean insideRow = false;
    /**
     * The first tr of a reply is treated as the header row and is never passed to processRow.
     */
    private boolean firstRow = true;
    /**
     * Cell texts of the current row in document order; cleared after each row that processRow
     * handles.
     */
    private ArrayList dataCells = new ArrayList();
    /**
     * Header texts gathered from th cells, kept for the whole reply and cleared by endDocument.
     */
    private ArrayList headerCells = new ArrayList();
    private boolean inDataCell = false;
    private boolean inHeaderCell = false;
    /**
     * Collects the text of the open cell, since SAX may deliver it over several characters calls.
     */
    private StringBuffer cellText = new StringBuffer();

    public RPTDemoAdapter(RPTExternalAdapterSpec spec, IRPTDemoRequestConverter requestConverter,
                          IRPTDemoRecordConverter recordConverter) throws RPTElementStructureException
    {
        super(spec);

        if (requestConverter == null)
        {
            throw new IllegalArgumentException("Request converter cannot be null");
        }

        if (recordConverter == null)
        {
            throw new IllegalArgumentException("Record converter cannot be null");
        }

        this.requestConverter = requestConverter;
        this.recordConverter = recordConverter;

        // The file name comes from the spec. A parser is created only if that file exists at
        // construction time, so a file that appears later is never parsed by this adapter.
        replyFileName = spec_.getParameterValue(PARAMETER_REPLY);
        if (new File(replyFileName).exists())
        {
            try
            {
                parser = ParserFactory.makeParser();
                parser.setDocumentHandler(this);
            }
            catch (Exception e)
            {
                // A parser failure is logged and leaves parser null instead of failing
                // construction.
                GlobalSystem.getLogFacility().error().write("Unable to create xml document sax parser");
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
    }

    /**
     * True when the property is absent or equals true ignoring case; for example TRUE gives true,
     * while false or any other text gives false.
     */
    protected static boolean isAutoReconnectionEnabled()
    {
        String value = System.getProperty("AutoReconnectToDM");
        return value == null || value.equalsIgnoreCase("true");
    }

    /**
     * On the first call of a reply, builds the record context and event context from the headers
     * and this row and announces them with a context event. Every call then converts the row into
     * a record and sends it as a record event.
     */
    public void processRow(List headerCells, List dataCells)
    {
        // If building the context throws, the error is logged and the field stays null. The record
        // step below then fails and logs as well, and the next row tries again.
        if (recordEventContext == null)
        {
            try
            {
                recordEventContext = createEventContext(createRecordContextFromRow(headerCells, dataCells));

                RPTContextEvent contextEvent = new RPTContextEvent(this, recordEventContext);
                RPTStateEvent rptStateEvent = new RPTStateEvent(
                        this,
                        new RPTEvent[] {contextEvent},
                        stateQuery,
                        false,
                        false,
                        contextEvent.isEventDataVolatile()
                );
                listenerManager.sendStateEventToQueryListeners(rptStateEvent);
            }
            catch (Exception e)
            {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }

        IRPTRecord record = null;
        try
        {
            // The cell list read here is the adapter's own field, the same list endElement passes
            // in as the argument.
            record = createRecordFromRow(recordEventContext.getRecordContext(), this.dataCells);
            // A converter may return null for a row; no event is sent then.
            if (record != null)
            {
                RPTRecordEvent dataRowEvent = createEvent(record);
                RPTStateEvent rptStateEvent = new RPTStateEvent(
                        this,
                        new RPTEvent[] {dataRowEvent},
                        stateQuery,
                        false,
                        false,
                        dataRowEvent.isEventDataVolatile());
                listenerManager.sendStateEventToQueryListeners(rptStateEvent);
            }
        }
        catch (Exception e)
        {
            GlobalSystem.getLogFacility().error().write(e);
        }
    }

    /**
     * Only complete-state queries are accepted, and not while a reply is being processed. The
     * listener is registered under the query, which also becomes the current stateQuery. A parse
     * starts only if none is pending, so a request made before startDocument joins the pending
     * reply.
     */
    public synchronized void requestState(IRPTEventListener listener, IRPTStateQuery query) throws RPTIllegalListenerException, RPTAccessException
    {
        if (query instanceof RPTCompleteStateQuery)
        {
            if (!processingReply)
            {
                stateQuery = query;
                listenerManager.addListener(listener, query);

                if (!waitingForReply)
                {
                    parseFile(query);
                }
            }
            else
            {
                throw new IllegalStateException("Cannot process request while processing reply");
            }
        }
        else
        {
            throw new IllegalStateException("Cannot process state queries but " + RPTCompleteStateQuery.class);
        }
    }

    protected synchronized void parseFile(IRPTStateQuery query)
    {
        // Without listeners nothing is parsed and the flags stay unchanged.
        if (listenerManager.getListenerCount() > 0)
        {
            waitingForReply = true;
            if (parser != null)
            {
                // Parsing runs on a new thread so requestState returns at once; the SAX callbacks,
                // including startDocument and endDocument, run on that thread.
                new Thread()
                {
                    public synchronized void run()
                    {
                        try
                        {
                            FileInputStream fileSystem = new FileInputStream(replyFileName);
                            InputSource inputSource = new InputSource(fileSystem);

                            parser.parse(inputSource);

                            fileSystem.close();
                        }
                        catch (IOException e)
                        {
                            GlobalSystem.getLogFacility().error().write(e);
                            // On a read or parse failure, abortReply resets the state and
                            // listeners receive the end-of-reply event.
                            abortReply();
                        }
                        catch (SAXException e)
                        {
                            GlobalSystem.getLogFacility().error().write(e);
                            abortReply();
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Resets the row and cell parsing state and runs endDocument. Listeners then see the reply
     * end, and the adapter can accept the next request even if the failure came before
     * startDocument.
     */
    private synchronized void abortReply()
    {
        waitingForReply = false;
        insideRow = false;
        inDataCell = false;
        inHeaderCell = false;
        dataCells.clear();
        cellText.setLength(0);
        try
        {
            endDocument();
        }
        catch (SAXException e)
        {
            GlobalSystem.getLogFacility().error().write(e);
        }
    }

    /**
     * The four create methods delegate to the record converter; subclasses can override them to
     * change how rows are converted.
     */
    protected IRPTRecordContext createRecordContextFromRow(List headerCells, List dataCells)
    {
        return recordConverter.convertContext(headerCells, dataCells);
    }

    protected IRPTRecord createRecordFromRow(IRPTRecordContext context, List dataCells)
    {
        return recordConverter.convertRecord(context, dataCells);
    }

    protected RPTRecordEventContext createEventContext(IRPTRecordContext context)
    {
        return recordConverter.createEventContext(context);
    }

    protected RPTRecordEvent createEvent(IRPTRecord recordData)
    {
        // Uses the current recordEventContext, so it must run only after processRow has built that
        // context.
        return recordConverter.createEvent(this, recordEventContext, recordData);
    }

    public synchronized void removeListener(IRPTEventListener listener) throws RPTAccessException
    {
        super.removeListener(listener);
        listenerManager.removeListener(listener);

        // Once no listeners remain in the manager, the per-query listener lists are dropped too.
        if (listenerManager.getListenerCount() <= 0)
        {
            listenerManager.removeAllListeners();
        }
    }

    public void setDocumentLocator(Locator locator)
    {
    }

    /**
     * Called by the parser when the reply begins. It requires a pending parse that is not yet
     * being processed, moves the adapter from waiting to processing, and sends a state event with
     * no events and its first flag set.
     */
    public synchronized void startDocument() throws SAXException
    {
        if (!waitingForReply)
        {
            throw new IllegalStateException("Adapter was not waiting for reply");
        }
        else if (processingReply)
        {
            throw new IllegalStateException("Adapter is currently processing reply");
        }
        waitingForReply = false;
        processingReply = true;

        listenerManager.sendStateEventToQueryListeners(new RPTStateEvent(this, (RPTEvent[]) null, stateQuery, true, false, false));
    }

    /**
     * Sends the closing state event, with no events and the second flag set. It then drops the
     * current query's listeners and resets headers, flags, query and context, so the next reply
     * again starts from a header row.
     */
    public synchronized void endDocument() throws SAXException
    {
        listenerManager.sendStateEventToQueryListeners(new RPTStateEvent(this, (RPTEvent[]) null, stateQuery, false, true, false));
        listenerManager.removeQueryListeners(stateQuery);
        headerCells.clear();

        processingReply = false;
        stateQuery = null;
        firstRow = true;
        recordEventContext = null;
    }

    /**
     * Marks entry into rows and cells. Header cells are rejected outside a row or once the record
     * event context exists, that is after the first data row has been processed. Data cells are
     * rejected outside a row, and other tags are ignored.
     */
    public void startElement(String name, AttributeList attrs) throws SAXException
    {
        if (name.equalsIgnoreCase(ELEMENT_ROW))
        {
            insideRow = true;
        }
        else if (name.equals(ELEMENT_HEADER_CELL))
        {
            if (!insideRow)
            {
                throw new IllegalStateException("Header cell element is allowed only inside a row element");
            }
            else if (recordEventContext != null)
            {
                throw new IllegalStateException("Header cell element is allowed only when creating context");
            }
            inHeaderCell = true;
        }
        else if (name.equals(ELEMENT_CELL))
        {
            if (!insideRow)
            {
                throw new IllegalStateException("Data cell element is allowed only inside a row element");
            }
            inDataCell = true;
        }
    }

    public void endElement(String name) throws SAXException
    {
        if (name.equalsIgnoreCase(ELEMENT_ROW))
        {
            insideRow = false;
            // Every row except the first is converted. For the first row only the flag flips, so
            // its th texts stay in headerCells for later rows. For tr(th A, th B), tr(td 1, td 2),
            // the second row's end calls processRow with headers [A, B] and cells [1, 2].
            if (firstRow == false)
            {
                processRow(headerCells, dataCells);
                dataCells.clear();
            }
            firstRow = false;
        }
        else if (name.equals(ELEMENT_HEADER_CELL))
        {
            inHeaderCell = false;
            // Each finished cell adds its text, even when empty, so cell positions stay aligned
            // with header positions.
            headerCells.add(cellText.toString());
            cellText.setLength(0);
        }
        else if (name.equals(ELEMENT_CELL))
        {
            inDataCell = false;
            dataCells.add(cellText.toString());
            cellText.setLength(0);
        }
    }

    /**
     * Appends chars[offset] through chars[offset + length - 1] only while inside a th or td; text
     * elsewhere, such as whitespace between tags, is dropped. For offset 2 and length 3, chars 2,
     * 3 and 4 are appended.
     */
    public void characters(char[] chars, int offset, int length) throws SAXException
    {
        if (inDataCell || inHeaderCell)
        {
            int stop = offset + length;
            for (int index = offset; index < stop; ++index)
            {
                cellText.append(chars[index]);
            }
        }
    }

    public void ignorableWhitespace(char[] chars, int offset, int length) throws SAXException
    {
    }

    public void processingInstruction(String target, String data) throws SAXException
    {
    }
}
