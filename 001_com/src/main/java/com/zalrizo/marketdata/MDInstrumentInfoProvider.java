package com.zalrizo.marketdata;

import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Provides instrument information data for representing composite instruments
 * like option derivates.
 */
public class MDInstrumentInfoProvider
{
    public static final String CFG_INSTRUMENT_LIST = "InstrumentList";
    public static final String CFG_OPTION = "Option";
    public static final String CFG_INSTRUMENT_INFO = "InstrumentInfo";
    public static final String CFG_UNDERLYING = "underlying";
    public static final String CFG_MARKET_INSTR_ID = "marketInstrId";
    public static final String CFG_PUT_OR_CALL = "putOrCall";
    public static final String CFG_STRIKE = "strike";
    public static final String CFG_EXPIRATION_DATE = "expirationDate";
    public static final String CFG_EXCHANGE = "exchange";

    /**
     * Maps each underlying symbol to an InstrumentInfo[]. A later Option element with the same
     * underlying replaces the earlier array.
     */
    private Map optionInfosByUnderlying = new HashMap();

    /**
     * Creates instance of this class and loads instrument information from XML configuration
     * file.
     *
     * @param cfgFile XML configuration file name
     */
    public MDInstrumentInfoProvider(String cfgFile)
    {
        XMLData optionInfosCfg = new XMLData(cfgFile);
        Collection optionDescriptors = Arrays.asList(optionInfosCfg.getChildrenByTagName(CFG_OPTION));
        for (Iterator it = optionDescriptors.iterator(); it.hasNext();)
        {
            XMLData optionDescriptor = (XMLData) it.next();
            String underlying = optionDescriptor.getAttributeStringValue(CFG_UNDERLYING);
            List instrInfos = new ArrayList();
            // Every child element is read as an instrument entry, whatever its tag name.
            ISizedIterator instrInfoIt = optionDescriptor.getChildElements();
            while (instrInfoIt.hasNext())
            {
                 XMLData instrInfoDescriptor = (XMLData) instrInfoIt.next();
                 InstrumentInfo instrInfo = new InstrumentInfo();
                 instrInfo.underlyingInstrId_ = underlying;
                 instrInfo.marketInstrId_ = instrInfoDescriptor.getAttributeStringValue(CFG_MARKET_INSTR_ID);
                 instrInfo.putOrCall_ = instrInfoDescriptor.getAttributeIntegerValue(CFG_PUT_OR_CALL);
                 instrInfo.strike_ = instrInfoDescriptor.getAttributeDoubleValue(CFG_STRIKE);
                 instrInfo.expDate_ = instrInfoDescriptor.getAttributeStringValue(CFG_EXPIRATION_DATE);
                 instrInfo.exchange_ = instrInfoDescriptor.getAttributeStringValue(CFG_EXCHANGE);
                 instrInfos.add(instrInfo);
            }
            optionInfosByUnderlying.put(underlying, (InstrumentInfo[]) instrInfos.toArray(new InstrumentInfo[0]));
        }
    }

    /**
     * Returns map of option's instrument info to underlying symbol
     *
     * @return Map (underlying -> InstrumentInfo[])
     */
    public Map getOptionInfos()
    {
        // Returns the internal map itself, so changes made by a caller show up here.
        return optionInfosByUnderlying;
    }

    /**
     * Returns option's instrument info for specified underlying
     *
     * @param underlying underlying symbol
     * @return InstrumentInfo[]
     */
    public InstrumentInfo[] getOptionInfos(String underlying)
    {
        // Returns null for an unknown underlying. The symbol lookups below then treat
        // it as having no options.
        return (InstrumentInfo[]) optionInfosByUnderlying.get(underlying);
    }

    /**
     * Returns option's symbols for specified underlying, type, strike and expiration date
     *
     * @param underlying underlying symbol
     * @param putOrCall option type
     * @param strike strike price
     * @param expDate expiration date
     * @return array of option's symbols
     */
    public String[] getOptionSymbols(String underlying, int putOrCall, double strike, Date expDate)
    {
        // The expiration date is compared as yyyyMMdd text, so only the calendar day matters, not
        // the time of day.
        InstrumentInfo[] optionInfos = getOptionInfos(underlying);
        int count = optionInfos == null ? 0 : optionInfos.length;
        List symbols = new ArrayList();
        for (int i = 0; i < count; i++)
        {
            InstrumentInfo optionInfo = optionInfos[i];
            // The strike must equal the configured double exactly.
            if (optionInfo.putOrCall_ == putOrCall
                && optionInfo.strike_ == strike
                && optionInfo.expDate_.equals(InstrumentInfo.DATE_FORMAT.format(expDate)))
            {
                symbols.add(optionInfo.marketInstrId_);
            }
        }
        return (String[]) symbols.toArray(new String[0]);
    }

    /**
     * Returns option's symbol for specified underlying, type, strike, expiration date
     * and exchange
     *
     * @param underlying underlying symbol
     * @param putOrCall option type
     * @param strike strike price
     * @param expDate expiration date
     * @param exchange exchange where option is traded
     * @return option's symbol or null if not found
     */
    public String getOptionSymbol(String underlying, int putOrCall, double strike, Date expDate, String exchange)
    {
        // Returns the first match in file order.
        InstrumentInfo[] optionInfos = getOptionInfos(underlying);
        int count = optionInfos == null ? 0 : optionInfos.length;
        for (int i = 0; i < count; i++)
        {
            InstrumentInfo optionInfo = optionInfos[i];
            if (optionInfo.putOrCall_ == putOrCall
                && optionInfo.strike_ == strike
                && optionInfo.expDate_.equals(InstrumentInfo.DATE_FORMAT.format(expDate))
                && optionInfo.exchange_.equals(exchange))
            {
                return optionInfo.marketInstrId_;
            }
        }
        return null;
    }

    /**
     * This is a manual check that loads the file named by the first argument (by default a fixed
     * local file) and looks up one option.
     */
    public static void main(String[] args)
    {
        MDInstrumentInfoProvider optionProvider
            = new MDInstrumentInfoProvider(args.length > 0 ? args[0] : "C:\\Example\\Projects\\Directory\\Client\\ExecManager\\debug\\Config\\Bank\\MDInstrumentInfoCash.xml");
        try
        {
            String optionSymbol = optionProvider.getOptionSymbol("MOT", 0, 30.00, InstrumentInfo.DATE_FORMAT.parse("20030118"), "1");
            System.out.println(optionSymbol);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
