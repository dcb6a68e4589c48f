package com.zalrizo.util.comstock;

/**
 * Passes on news messages only; the cast makes the call resolve to the INewsMessage overload, so
 * it does not recurse.
 */
public abstract class NewsListener
    implements IMessageListener
{
    public void onMessage(IMessage message)
    {
        if (message instanceof INewsMessage)
        {
            onMessage((INewsMessage) message);
        }
    }

    protected abstract void onMessage(INewsMessage newsMessage);
}
