package com.zalrizo.util.comstock.icl;

import com.zalrizo.util.comstock.IField;
import com.zalrizo.util.comstock.IFieldProvider;
import com.zalrizo.util.comstock.Symbol;
import com.zalrizo.util.map.IntToObjectHashMap;

/**
 * Quote for one symbol whose fields are created lazily on first lookup and then cached by tag.
 */
public class ICLQuote implements IFieldProvider {

    public static final int SYMBOL = 0;

    protected Symbol symbol_;

    protected IntToObjectHashMap fieldMap_ = new IntToObjectHashMap();

    public ICLQuote(Symbol symbol) {
        symbol_ = symbol;
    }

    public void setField(IField field) {
        fieldMap_.put(field.getTag(), field);
    }

    /**
     * Never returns a cached null for a known tag; a first lookup builds a default field and
     * stores it. An unknown tag yields null and stores nothing.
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
     * Defaults per tag: numeric tags start at zero, flags at false. Tag 10003 takes the multiplier
     * from the symbol's exchange, so that exchange must be an ICLExchange.
     */
    protected IField createField(int tag) {
        ICLField field = null;
        switch (tag) {
        case SYMBOL:
            field = new ICLField(SYMBOL, symbol_.getSymbol());
            break;
        case 102:
            field = new ICLField(102, 0.0);
            break;
        case 103:
            field = new ICLField(103, 0.0);
            break;
        case 122:
            field = new ICLField(122, (String) null);
            break;
        case 141:
            field = new ICLField(141, 0);
            break;
        case 158:
            field = new ICLField(158, 0);
            break;
        case 10001:
            field = new ICLField(10001, 0.0);
            break;
        case 10003:
            field = new ICLField(10003, ((ICLExchange) symbol_.getExchange()).getVolumeMultiplier());
            break;
        case 10007:
            field = new ICLField(10007, false);
            break;
        case 10008:
            field = new ICLField(10008, false);
            break;
        case 10009:
            field = new ICLField(10009, false);
            break;
        }
        return field;
    }

    public String toString() {
        return "IClQuote [" + symbol_ + "]";
    }
}
