/*
 * Fetches tagged field data through the session as a request-response exchange. Each call first
 * sends a token request naming the wanted tags, then the query message, and both are keyed with
 * the session's current sequence number. Responses are text, and one containing "{ERR=" becomes a
 * ComStockException. process handles queries answered by a single response and returns one
 * tag-to-field map. processWhileDone keeps pulling responses until one contains "{Done}", turning
 * each into a map for a list or passing it to a consumer; both paths parse with
 * GeneralTokenProcessor, with REQUIRED_FIELDS added to the requested tags.
 */
package com.zalrizo.util.comstock.icl;

import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.comstock.ComStockException;
import com.zalrizo.util.comstock.IExchange;
import com.zalrizo.util.comstock.IField;
import com.zalrizo.util.comstock.IFieldConsumer;
import com.zalrizo.util.comstock.IFieldProvider;
import com.zalrizo.util.comstock.IGenericDataService;
import com.zalrizo.util.comstock.Symbol;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.util.ArrayList;
import java.util.List;

public class ICLGenericDataService implements IGenericDataService
{
	
    protected ICLSession session_;
    /**
     * One parser instance is reused by every call. The public fetch methods are synchronized, so
     * they never run it concurrently on one service.
     */
    protected GeneralTokenProcessor tokenProcessor_;

    public ICLGenericDataService(ICLSession session)
    {
        session_ = session;
        tokenProcessor_ = new GeneralTokenProcessor();
    }
    
    public void reinitialize() throws ComStockException
    {
    }
    
    public void initialize() throws ComStockException
    {
    }

    public void uninitialize() throws ComStockException
    {
    }

    /**
     * synchronized keeps one call's token request and query from interleaving with another call's
     * on this instance, since each query relies on the token request sent just before it.
     */
    public synchronized List getExchangeData(IExchange exch, int[] tags, IFieldConsumer consumer)
            throws ComStockException
    {
        ICLMessage getExchMsg = ICLMessageFactory.createGetExch((ICLExchange)exch);
        // The sequence number is read once and used for every message of this call.
        long sessionKey = session_.getCurrentSessionSequenceNumber();

        return processWhileDone(sessionKey, ICLField.REQUIRED_FIELDS, tags, getExchMsg, consumer);
    }

    public synchronized List getOptionsData(String symbol, IExchange  exch, int[] tags,
                                                   IFieldConsumer consumer)
            throws ComStockException
    {
        ICLMessage getCsdBMsg = ICLMessageFactory.createGetCsdB(symbol,
                                  ((ICLExchange.Id)exch.getProviderId()).getStringId());

        long sessionKey = session_.getCurrentSessionSequenceNumber();

        return processWhileDone(sessionKey, ICLField.REQUIRED_FIELDS, tags, getCsdBMsg, consumer);
    }

    /**
     * Single-response query. The returned map holds each parsed field keyed by its tag.
     */
    public synchronized IntToObjectHashMap getGenericSymbolData(Symbol symbol, int[] tags)
            throws ComStockException
    {
        ICLMessage getSymMsg = ICLMessageFactory.createGetSym(symbol);
        long sessionKey = session_.getCurrentSessionSequenceNumber();

        return process(sessionKey, ICLField.REQUIRED_FIELDS, tags, getSymMsg);
    }

    public synchronized IntToObjectHashMap getDirectorySymbolData(Symbol symbol, int[] tags,
                                                                  IFieldConsumer consumer)
            throws ComStockException
    {
        ICLMessage getCsdSMsg = ICLMessageFactory.createGetCsdS(symbol.getSymbol(),
                                  ((ICLExchange.Id)symbol.getExchange().getProviderId()).getStringId());

        long sessionKey = session_.getCurrentSessionSequenceNumber();

        // With a non-null consumer, processWhileDone returns null. This method then returns an
        // empty map, and the fields reach the caller only through the consumer.
        List list = processWhileDone(sessionKey, ICLField.REQUIRED_FIELDS, tags, getCsdSMsg, consumer);
        if (list != null && list.size() > 0)
            return (IntToObjectHashMap)list.get(0);

        return new IntToObjectHashMap();
    }

    /**
     * Sends a token request for tag 1 alone and treats any response without "ERR" as authorized; a
     * null response gives false. The fetch methods are not affected by the token left set here,
     * because each sends its own token request first.
     */
    public synchronized boolean isCusipAuthorized()
        throws ComStockException
    {
        long sessionKey = session_.getCurrentSessionSequenceNumber();
        ICLMessage msg = session_.processMessage(ICLMessageFactory.createSetToken(new int[] {1}),
                                                 sessionKey);
        return msg != null && msg.getStringData().indexOf("ERR") < 0;
    }

    /**
     * Same check as isCusipAuthorized, using tag 501.
     */
    public synchronized boolean is30DayAvgVolAuthorized()
        throws ComStockException
    {
        long sessionKey = session_.getCurrentSessionSequenceNumber();
        ICLMessage msg = session_.processMessage(ICLMessageFactory.createSetToken(new int[] {501}),
                                                 sessionKey);
        return msg != null && msg.getStringData().indexOf("ERR") < 0;
    }

    ////////////////////////////////////////////////////////////////////////////
    protected IntToObjectHashMap process(long sessionKey, int[] mandatoryTags,
                                         int[] tags, ICLMessage msg)
            throws ComStockException
    {
        ICLMessage setTokenMsg = ICLMessageFactory.createSetToken(tags);
        // Unlike the authorization checks, only the "{ERR=" marker counts as a failure here.
        String setTokenResp = session_.processMessage(setTokenMsg, sessionKey).getStringData();
        if (setTokenResp.indexOf("{ERR=") > -1)
            throw new ComStockException("Error processing message, response is " + setTokenResp);

        String resp = session_.processMessage(msg, sessionKey).getStringData();
        if (resp.indexOf("{ERR=") > -1)
            throw new ComStockException("Error processing message, response is " + resp);

        final IntToObjectHashMap fieldsMap = new IntToObjectHashMap();

        // With null mandatoryTags only the caller's tags are parsed; otherwise the united array
        // tells the parser which fields to extract.
        tags = mandatoryTags == null ? tags : UtilityFunctions.uniteArrays(mandatoryTags, tags);
        
        // The anonymous provider only collects fields, and its getField returns null. A repeated
        // tag overwrites the earlier field.
        tokenProcessor_.process(tags, resp,
                                new IFieldProvider()
                                {
                                    int index = 0;

                                    public void setField(IField field)
                                    {
                                        fieldsMap.put(field.getTag(), field);
                                    }
                                    public IField getField(int tag) { return null; }
                                });

        return fieldsMap;
    }

    protected List processWhileDone(long sessionKey, int[] mandatoryTags,
                                    int[] tags, ICLMessage msg, IFieldConsumer consumer)
            throws ComStockException
    {
        ICLMessage setTokenMsg = ICLMessageFactory.createSetToken(tags);
        String setTokenResp = session_.processMessage(setTokenMsg, sessionKey).getStringData();
        if (setTokenResp.indexOf("{ERR=") > -1)
            throw new ComStockException("Error processing message, response is " + setTokenResp);

        String resp = session_.processMessage(msg, sessionKey).getStringData();

        // Only the exchange listing has a preamble. Its first response must contain "Start", and a
        // further call with no message then supplies the first data response.
        switch (msg.getMessageId())
        {
            case ICL.CSP_GET_EXCH:
                if (resp.indexOf("Start") < 0)
                    throw new ComStockException("Error processing message, response is " + resp);

                resp = session_.processMessage(null, sessionKey).getStringData();
                break;
        }

        // Requests whose command text contains "CSD_S" page through results with GET_NEXT_CSD. For
        // other requests continueMsg stays null, so every later response comes from processMessage
        // called with null.
        ICLMessage continueMsg = msg.getStringData().indexOf("CSD_S") > 0 ? ICLMessageFactory.createGetNextCsd() : null;

        // The list exists only when there is no consumer. Reaching "{Done}" therefore returns null
        // when a consumer was given, and an empty list when the first response is already "{Done}"
        // and there is no consumer.
        List dataList = consumer == null ? new ArrayList() : null;

        for (;;)
        {
            // The error check comes first, so a response holding both "{ERR=" and "{Done}" throws
            // instead of ending normally.
            if (resp.indexOf("{ERR=") > -1)
            {
                throw new ComStockException("Error processing message, response is "
                                                            + resp);
            }

            if (resp.indexOf("{Done}") > -1)
                return dataList;

            // Record-count responses carry no field data and are skipped: the next response is
            // requested without parsing this one.
            if (resp.indexOf("{.EXCH.REC.COUNT{") > -1)
            {
				resp = session_.processMessage(continueMsg, sessionKey).getStringData();
                continue;
            }

            int[] allTags = mandatoryTags == null ? tags : UtilityFunctions.uniteArrays(mandatoryTags, tags);

            // A new provider per response keeps each record's fields in its own map.
            FieldProvider fieldProvider = new FieldProvider();
            tokenProcessor_.process(allTags, resp, fieldProvider);
            
            if (consumer == null)
                dataList.add(fieldProvider.getFieldsMap());
            else
                consumer.process(fieldProvider);

            resp = session_.processMessage(continueMsg, sessionKey).getStringData();
        }
    }

    /**
     * Collects the parsed fields of one record by tag; a later field with the same tag replaces
     * the earlier one.
     */
    protected static class FieldProvider implements IFieldProvider
    {
        private IntToObjectHashMap fieldsMap = new IntToObjectHashMap();

        public IntToObjectHashMap getFieldsMap()
        {
            return fieldsMap;
        }

        public void setField(IField field)
        {
            fieldsMap.put(field.getTag(), field);
        }

        public IField getField(int tag)
        {
            return (IField)fieldsMap.get(tag);
        }

    };

}
