/*
 * Receives quote updates as a batch of fields and is subscribed through IDynamicQuoteService.
 */
package com.zalrizo.util.comstock;

public abstract class QuoteListener
{
    public abstract void update(IField[] fields);
}
