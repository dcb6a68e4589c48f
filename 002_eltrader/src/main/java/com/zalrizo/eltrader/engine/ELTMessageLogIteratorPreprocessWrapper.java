/*
 * Wraps a message log iterator so that each message read from it is preprocessed before the caller
 * sees it. hasNext and finish pass straight to the delegate. next reads from the delegate, runs
 * preprocessSingleMessageFromDB with the stored preprocessor, and returns the same message object.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.PersistentStorageException;

public class ELTMessageLogIteratorPreprocessWrapper
        implements IELTMessageLogIterator
{
    private IELTMessageLogIterator delegate;
    private IELTMessagePreprocessor preprocessor;

    public ELTMessageLogIteratorPreprocessWrapper(IELTMessageLogIterator delegate, IELTMessagePreprocessor preprocessor)
    {
        this.delegate = delegate;
        this.preprocessor = preprocessor;
    }

    public boolean hasNext()
            throws PersistentStorageException
    {
        return this.delegate.hasNext();
    }

    public ELTMessage next()
            throws PersistentStorageException
    {
        ELTMessage message = this.delegate.next();
        ELTEngineUtil.preprocessSingleMessageFromDB(message, this.preprocessor);
        return message;
    }

    public void finish()
    {
        this.delegate.finish();
    }
}
