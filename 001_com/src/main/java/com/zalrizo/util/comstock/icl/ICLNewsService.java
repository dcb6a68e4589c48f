/*
 * Switches the session's data feed into news mode and routes news by source to listeners
 * registered on the session. initialize sends three SET_DDF commands in a fixed order: news, then
 * filter, then on. Each response must echo part of its command: the response text from offset 1 is
 * compared with the command text from offset 8, for 4, 6 and 2 characters respectively. A null or
 * mismatched response throws ComStockException, and the later commands are not sent. reinitialize
 * repeats the same sequence.
 */
package com.zalrizo.util.comstock.icl;

import com.zalrizo.util.comstock.ComStockException;
import com.zalrizo.util.comstock.INewsService;
import com.zalrizo.util.comstock.NewsListener;

import java.util.HashMap;
import java.util.Map;

public class ICLNewsService implements INewsService
{
    public ICLNewsService(ICLSession session)
    {
        session_ = session;
    }

    public void reinitialize() throws ComStockException
    {
        initialize();
    }

    public void initialize() throws ComStockException
    {
        long sessionKey = session_.getCurrentSessionSequenceNumber();
        ICLMessage setDdfNewsMsg = ICLMessageFactory.createSetDDFNews();
        ICLMessage response = session_.processMessage(setDdfNewsMsg, sessionKey);
        if (response == null || !response.getStringData().regionMatches(1, setDdfNewsMsg.getStringData(), 8, 4))
            throw new ComStockException("Error executing " + ICL.createSetDDFNews() + " command");

        ICLMessage setFilterMsg = ICLMessageFactory.createSetDDFFilter();
        response = session_.processMessage(setFilterMsg, sessionKey);
        if (response == null || !response.getStringData().regionMatches(1, setFilterMsg.getStringData(), 8, 6))
            throw new ComStockException("Error executing " + ICL.createSetDDFFilter() + " command");

        ICLMessage setDdfOnMsg = ICLMessageFactory.createSetDDFOn();
        response = session_.processMessage(setDdfOnMsg, sessionKey);
        if (response == null || !response.getStringData().regionMatches(1, setDdfOnMsg.getStringData(), 8, 2))
            throw new ComStockException("Error executing " + ICL.createSetDDFOn() + " command");

    }

    public void uninitialize() throws ComStockException
    {
    }

    /**
     * Subscriptions are stored in the session, not in this service. Listeners are keyed by source
     * code, such as the value ICLNewsMessage.getSource returns.
     */
    public void subscribeForSource(String source, NewsListener listener)
    {
        session_.addCspNewsListener(source, listener);
    }

    public void unsubscribeForSource(String source, NewsListener listener)
    {
        session_.removeCspNewsListener(source, listener);
    }

    ////////////////////////////////////////////////////////////////////////////
    protected ICLSession session_;
    protected Map subscribersMap_ = new HashMap();
}
