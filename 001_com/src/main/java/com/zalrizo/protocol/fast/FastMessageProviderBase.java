package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.util.map.IntToObjectHashMap;

/**
 * Base class for message providers that keep a thread-local decoder message per template.
 */
public abstract class FastMessageProviderBase
{
  /**
   * Copy-on-write map: readers use the volatile reference without locking, and onTemplateReceived
   * publishes a complete new map.
   */
  private volatile IntToObjectHashMap<ThreadLocal<IFastMessage>> templateThreadLocals = new IntToObjectHashMap<>();

  protected FastMessageProviderBase()
  {
  }

  /**
   * Callback when a template is received.
   * Registers a thread-local decoder message for the template id
   * unless one is already registered.
   */
  public synchronized void onTemplateReceived(final FastMessageTemplate template)
  {
    // The first registration for a template id wins; later templates with the same id are ignored.
    if (null != templateThreadLocals.get(template.getId())) {
      return;
    }
    IntToObjectHashMap<ThreadLocal<IFastMessage>> newThreadLocals = new IntToObjectHashMap<>(templateThreadLocals);
    ThreadLocal<IFastMessage> threadLocal = new ThreadLocal<IFastMessage>()
    {
      protected IFastMessage initialValue()
      {
        return createThreadlocalDecoderMessage(template);
      }
    };
    newThreadLocals.put(template.getId(), threadLocal);
    templateThreadLocals = newThreadLocals;    
  }

  /**
   * Create threadlocal message to be used for decoding messages of specified template.
   */
  protected IFastMessage createThreadlocalDecoderMessage(FastMessageTemplate template)
  {
    return template.createDecoderMessage();
  }

  /**
   * Get threadlocal message to be used for decoding messages of specified template.
   */
  protected final IFastMessage getThreadLocalDecoderMessage(FastMessageTemplate template) {
    // Only valid after onTemplateReceived has seen this template id, since the map lookup result
    // is not checked for null.
    return templateThreadLocals.get(template.getId()).get();
  }

  /**
   * Callback to let the provider know that the decoded message is no longer needed for processing.
   */
  public void onFinishedProcessingDecodedMessage(IFastMessage fastMessage)
  {
    // Clears the shared thread-local instance so it can be reused for the next message of that
    // template on the same thread.
    fastMessage.clear();
  }
}
