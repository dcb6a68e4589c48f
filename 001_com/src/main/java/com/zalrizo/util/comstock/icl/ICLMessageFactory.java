package com.zalrizo.util.comstock.icl;

import com.zalrizo.util.comstock.Symbol;

/**
 * Every new ICL command needs an id here; the generic service handles id 18 specially and seeks
 * continuation only for text containing "CSD_S".
 */
public class ICLMessageFactory
{

    public static ICLMessage createSetUserMessage(String user, String password)
    {
        return new ICLMessage(7,
                              ICL.createSetUserCmd(user, password));
    }

    public static ICLMessage createGetSymD(String symbol, String exchangeId)
    {
        return new ICLMessage(2,
                              ICL.createGetSymD(symbol, exchangeId));
    }

    public static ICLMessage createGetSym(Symbol symbol)
    {
        String xchgId = ((ICLExchange.Id)symbol.getExchange().getProviderId()).getStringId();

        return new ICLMessage(13,
                              ICL.createGetSym(symbol.getSymbol(), xchgId));
    }

    public static ICLMessage createAddSymWL(String symbol, String exchangeId)
    {
        return new ICLMessage(11,
                              ICL.createAddSymWL(symbol, exchangeId));
    }

    public static ICLMessage createDelSymWL(String symbol, String exchangeId)
    {
        return new ICLMessage(12,
                              ICL.createDelSymWL(symbol, exchangeId));
    }

    /**
     * All DDF settings share id 5, so their responses cannot be told apart by id.
     */
    public static ICLMessage createSetDDFOn()
    {
        return new ICLMessage(5,
                              ICL.createSetDDFOn());
    }

    public static ICLMessage createSetDDFFilter()
    {
        return new ICLMessage(5,
                              ICL.createSetDDFFilter());
    }

    public static ICLMessage createInitExWl()
    {
        return new ICLMessage(10,
                              ICL.createInitExWl());
    }

    public static ICLMessage createClearExWl()
    {
        return new ICLMessage(6,
                              ICL.createClearExWl());
    }

    public static ICLMessage createSetDDFNoNews()
    {
        return new ICLMessage(5,
                              ICL.createSetDDFNoNews());
    }

    public static ICLMessage createSetDDFNews()
    {
        return new ICLMessage(5,
                              ICL.createSetDDFNews());
    }

    public static ICLMessage createSetDDFDigital()
    {
        return new ICLMessage(5,
                              ICL.createSetDDFDigital());
    }

    public static ICLMessage createSetDDFExtended()
    {
        return new ICLMessage(5,
                              ICL.createSetDDFExtended());
    }

    public static ICLMessage createGetSys()
    {
        return new ICLMessage(4,
                              ICL.createGetSys());
    }

    /**
     * Null or empty tags produce a null name array for ICL.createSetToken; each name is the
     * four-digit padded tag, e.g. 1 becomes "0001".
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
        return new ICLMessage(14,
                          ICL.createSetToken(names));
    }

    public static ICLMessage createGetCsdB(String symbol, String exchange)
    {
        return new ICLMessage(15,
                              ICL.createGetCsdB(symbol, exchange));
    }

    public static ICLMessage createGetCsdS(String symbol, String exchange)
    {
        return new ICLMessage(16,
                              ICL.createGetCsdS(symbol, exchange));
    }

    public static ICLMessage createGetNextCsd()
    {
        return new ICLMessage(17,
                              ICL.createGetNextCsd());
    }

    public static ICLMessage createGetExch(ICLExchange exch)
    {
        return new ICLMessage(18,
                              ICL.createGetExch(((ICLExchange.Id)exch.getProviderId()).getStringId()));
    }

}
