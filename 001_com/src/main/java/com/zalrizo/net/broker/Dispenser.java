/*
 * Routes each incoming message to the servant registered under the base of its target, or to the
 * fallback servant when there is none. It also relays link up and down events to the registry's
 * observers while keeping the LinkRegistry in step. A new link is added before observers are told,
 * and a closed one is removed only after, so observers can look the link up in both cases.
 */
package com.zalrizo.net.broker;

import com.zalrizo.net.broker.link.ICommunicationOutput;
import com.zalrizo.net.broker.link.Message;
import com.zalrizo.util.GlobalSystem;

import java.io.IOException;

/** разносчик сообщений по сервантам реестра, регистрирует связи в {@link LinkRegistry} */
public class Dispenser extends NullServant
{
    public Dispenser(final Registry services, final LinkRegistry linkRegistry, final IServant fallback)
    {
        registry = services;
        links = linkRegistry;
        this.fallback = fallback;
    }

    @Override
    public void perform(final ICommunicationOutput link, final Message request) throws IOException
    {
        final String base = Message.base(request.target());
        IServant servant = registry.get(base);
        if (servant == null)
        {
            // For targets with no registered servant, fallback handles the message, so it has to
            // be non-null.
            servant = fallback;
        }
        servant.perform(link, request);
    }

    @Override
    public void link(final ICommunicationOutput link, boolean down)
    {
        //
        // соединение сохраняется даже если новый клиент не зарегистрировал себя
        //
        if(!down ) links.add(link);

        for (final ILinkObserver obs : registry.observers())
        {
            // Each observer's failure is logged so that the remaining observers are still
            // notified.
            try
            {
                obs.link(link, down);
            }
            catch (Throwable t)
            {
                GlobalSystem.getLogFacility().error().write(t);
            }
        }

        if (down)
        {
            links.remove(link);
        }
    }

    private final Registry registry;
    private final LinkRegistry links;
    private final IServant fallback;
}
