/*
 * Builds ICLMessage objects by pairing each command text produced by ICL with its message id.
 * Several settings share the CSP_SET_DDF id and differ only in their text, so code that switches
 * on getMessageId cannot tell them apart. Methods that take an exchange get its string id by
 * casting the provider id to ICLExchange.Id. An exchange whose provider id is of another type
 * makes the cast throw ClassCastException.
 */
package com.zalrizo.util.comstock.icl;

import com.zalrizo.util.comstock.Symbol;

public class ICLMessageFactory
{

    public static ICLMessage createSetUserMessage(String user, String password)
    {
        return new ICLMessage(ICL.CSP_SET_USER,
                              ICL.createSetUserCmd(user, password));
    }

    public static ICLMessage createGetSymD(String symbol, String exchangeId)
    {
        return new ICLMessage(ICL.CSP_GET_SYMD,
                              ICL.createGetSymD(symbol, exchangeId));
    }

    /**
     * Unlike createGetSymD, this takes a Symbol and reads both the symbol text and the exchange id
     * from it.
     */
    public static ICLMessage createGetSym(Symbol symbol)
    {
        String xchgId = ((ICLExchange.Id)symbol.getExchange().getProviderId()).getStringId();

        return new ICLMessage(ICL.CSP_GET_SYM,
                              ICL.createGetSym(symbol.getSymbol(), xchgId));
    }

    public static ICLMessage createAddSymWL(String symbol, String exchangeId)
    {
        return new ICLMessage(ICL.CSP_ADD_SYM_WL,
                              ICL.createAddSymWL(symbol, exchangeId));
    }

    public static ICLMessage createDelSymWL(String symbol, String exchangeId)
    {
        return new ICLMessage(ICL.CSP_DEL_SYM_WL,
                              ICL.createDelSymWL(symbol, exchangeId));
    }

    public static ICLMessage createSetDDFOn()
    {
        return new ICLMessage(ICL.CSP_SET_DDF,
                              ICL.createSetDDFOn());
    }

    public static ICLMessage createSetDDFFilter()
    {
        return new ICLMessage(ICL.CSP_SET_DDF,
                              ICL.createSetDDFFilter());
    }

    public static ICLMessage createInitExWl()
    {
        return new ICLMessage(ICL.CSP_INIT_EX_WL,
                              ICL.createInitExWl());
    }

    public static ICLMessage createClearExWl()
    {
        return new ICLMessage(ICL.CSP_CLEAR_EX_WL,
                              ICL.createClearExWl());
    }

    public static ICLMessage createSetDDFNoNews()
    {
        return new ICLMessage(ICL.CSP_SET_DDF,
                              ICL.createSetDDFNoNews());
    }

    public static ICLMessage createSetDDFNews()
    {
        return new ICLMessage(ICL.CSP_SET_DDF,
                              ICL.createSetDDFNews());
    }

    public static ICLMessage createSetDDFDigital()
    {
        return new ICLMessage(ICL.CSP_SET_DDF,
                              ICL.createSetDDFDigital());
    }

    public static ICLMessage createSetDDFExtended()
    {
        return new ICLMessage(ICL.CSP_SET_DDF,
                              ICL.createSetDDFExtended());
    }

    public static ICLMessage createGetSys()
    {
        return new ICLMessage(ICL.CSP_GET_SYS,
                              ICL.createGetSys());
    }

    /**
     * Converts each tag to its zero-padded token name before handing the names to ICL; for
     * example, tags {1, 501} become "0001" and "0501". A null or empty array passes null as the
     * names.
     */
    public static ICLMessage createSetToken(int[] tags)
    {
        String[] names = null;
        if (tags != null && tags.length > 0)
        {
            names = new String[tags.length];
            for (int i = 0; i < tags.length; i++)
                names[i] = ICLField.getTokenName(tags[i]);
        }
        return new ICLMessage(ICL.CSP_SET_TOKEN,
                          ICL.createSetToken(names));
    }

    public static ICLMessage createGetCsdB(String symbol, String exchange)
    {
        return new ICLMessage(ICL.CSP_GET_CSD_B,
                              ICL.createGetCsdB(symbol, exchange));
    }

    public static ICLMessage createGetCsdS(String symbol, String exchange)
    {
        return new ICLMessage(ICL.CSP_GET_CSD_S,
                              ICL.createGetCsdS(symbol, exchange));
    }

    /**
     * Takes no arguments. processWhileDone sends it to fetch each further record after a request
     * whose text contains "CSD_S".
     */
    public static ICLMessage createGetNextCsd()
    {
        return new ICLMessage(ICL.CSP_GET_NEXT_CSD,
                              ICL.createGetNextCsd());
    }

    /**
     * Used for the exchange listing, whose responses processWhileDone expects to begin with one
     * containing "Start".
     */
    public static ICLMessage createGetExch(ICLExchange exch)
    {
        return new ICLMessage(ICL.CSP_GET_EXCH,
                              ICL.createGetExch(((ICLExchange.Id)exch.getProviderId()).getStringId()));
    }

}
