/*
 * Identifies an instrument by its symbol text and an optional exchange, and can be used as a hash
 * key.
 */
package com.zalrizo.util.comstock;

public class Symbol
{
    protected String symbol_;
    protected IExchange exchange_;

    public Symbol(String symbol, IExchange exchange)
    {
        symbol_ = symbol;
        exchange_ = exchange;
    }

    public String getSymbol()
    {
        return symbol_;
    }

    public IExchange getExchange()
    {
        return exchange_;
    }

    public int hashCode()
    {
        // Uses the text only; this agrees with equals, since equal symbols always have equal text.
        // The same text on two exchanges hashes alike but stays unequal. symbol_ must be non-null
        // here and in equals.
        return symbol_.hashCode();
    }

    public boolean equals(Object o)
    {
        if ((o == null) || !(o instanceof Symbol))
        {
            return false;
        }
        else
        {
            Symbol symbol = (Symbol) o;

            // Two null exchanges match, while a null and a non-null exchange never do. For
            // example, ("ABC", null) equals ("ABC", null) but not ("ABC", x).
            return symbol_.equals(symbol.symbol_)
                && ((null == exchange_ && null == symbol.exchange_) ||
                   (null != exchange_ && exchange_.equals(symbol.exchange_)));
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("Symbol [");
        sb.append(symbol_);
        sb.append(", ");
        sb.append(exchange_);
        sb.append("]");

        return sb.toString();
    }
}
