/*
 * Has the same initialize, reinitialize and uninitialize lifecycle that ComStockSystem drives for
 * every service. Besides two authorization checks, it returns data for one symbol as an int-keyed
 * map. Option and exchange queries return lists and also take an IFieldConsumer.
 */
package com.zalrizo.util.comstock;

import com.zalrizo.util.map.IntToObjectHashMap;

import java.util.List;

public interface IGenericDataService
{
    void initialize()
        throws ComStockException;

    void reinitialize()
        throws ComStockException;

    void uninitialize()
        throws ComStockException;

    boolean is30DayAvgVolAuthorized()
    	throws ComStockException;

    boolean isCusipAuthorized()
    	throws ComStockException;

    IntToObjectHashMap getGenericSymbolData(Symbol symbol, int[] fieldTagArr)
        throws ComStockException;

    List getOptionsData(String appSymbol, IExchange exchange, int[] fieldTagArr, IFieldConsumer consumer)
        throws ComStockException;

    List getExchangeData(IExchange exchange, int[] fieldTagArr, IFieldConsumer consumer)
        throws ComStockException;
}
