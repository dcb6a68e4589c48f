/*
 * Holds the field values of one symbol's quote, keyed by integer tag. getField returns the stored
 * field, or builds a default one for a known tag and stores it, so later reads and setField calls
 * share that instance. getFields returns only the fields stored so far.
 */
package com.zalrizo.util.comstock.icl;

import com.zalrizo.util.comstock.IField;
import com.zalrizo.util.comstock.IFieldProvider;
import com.zalrizo.util.comstock.Symbol;
import com.zalrizo.util.map.IntToObjectHashMap;

public class ICLQuote implements IFieldProvider {

    public static final int SYMBOL = 0;

    protected Symbol symbol_;

    protected IntToObjectHashMap fieldMap_ = new IntToObjectHashMap();

    public ICLQuote(Symbol symbol) {
        symbol_ = symbol;
    }

    /**
     * Replaces any field already stored under the same tag.
     */
    public void setField(IField field) {
        fieldMap_.put(field.getTag(), field);
    }

    /**
     * For an unknown tag, createField returns null; that null is returned and not stored, so each
     * such call tries again.
     */
    public IField getField(int tag) {
        IField field = (IField) fieldMap_.get(tag);
        if (field == null) {
            field = createField(tag);
            if (field != null) {
                setField(field);
            }
        }
        return field;
    }

    public IField[] getFields() {
        return (IField[]) fieldMap_.values().toArray(new IField[fieldMap_.size()]);
    }

    /**
     * Defaults are zero, false or a null string, except SYMBOL, which takes the symbol text, and
     * VOLUME_MULTIPLIER, which is read from the symbol's exchange.
     */
    protected IField createField(int tag) {
        ICLField field = null;
        switch (tag) {
        case SYMBOL:
            field = new ICLField(SYMBOL, symbol_.getSymbol());
            break;
        case ICL.BID:
            field = new ICLField(ICL.BID, 0.0);
            break;
        case ICL.ASK:
            field = new ICLField(ICL.ASK, 0.0);
            break;
        case ICL.CUR:
            field = new ICLField(ICL.CUR, (String) null);
            break;
        case ICL.TRADE_TIME:
            field = new ICLField(ICL.TRADE_TIME, 0);
            break;
        case ICL.TICTREND_IND:
            field = new ICLField(ICL.TICTREND_IND, 0);
            break;
        case ICL.TRADE_PRICE:
            field = new ICLField(ICL.TRADE_PRICE, 0.0);
            break;
        case ICL.VOLUME_MULTIPLIER:
            // Assumes the symbol's exchange is an ICLExchange; any other type throws
            // ClassCastException.
            field = new ICLField(ICL.VOLUME_MULTIPLIER, ((ICLExchange) symbol_.getExchange()).getVolumeMultiplier());
            break;
        case ICL.IS_CYCLE:
            field = new ICLField(ICL.IS_CYCLE, false);
            break;
        case ICL.IS_QUERY_RESPONSE:
            field = new ICLField(ICL.IS_QUERY_RESPONSE, false);
            break;
        case ICL.IS_QUESTIONABLE_TRADE:
            field = new ICLField(ICL.IS_QUESTIONABLE_TRADE, false);
            break;
        }
        return field;
    }

    public String toString() {
        return "IClQuote [" + symbol_ + "]";
    }
}
