/*
 * Carries a loader error under the key "DataResourceLoaderError" with a free-text info string. The
 * message comes from a template whose $(info) and $(exception) placeholders are filled through
 * getValueProvider, and the shorter template is used when there is no triggering exception.
 */
package com.zalrizo.util.resourceloader;

import com.zalrizo.util.ExceptionBase;
import com.zalrizo.util.IStringResourceProvider;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.SimpleMessageProvider;

import javax.annotation.Nonnull;

/**
 * An exception class for data resource loading issues.
 * 
 */
public class DataResourceLoaderException extends ExceptionBase {

  private static final long serialVersionUID = 1581163482504879667L;
  private static final String errorKey = "DataResourceLoaderError";
  private static final String infoKey = "info";
  private static final String exceptionKey = "exception";
  /**
   * The short template holds only $(info); the full one adds $(exception) after it.
   */
  private static final String shortMessage = "Data resource loader exception: $(" + infoKey + ").";
  private static final String fullMessage = shortMessage + " Exception: $(" + exceptionKey + ")";

  private static final IStringResourceProvider shortMessageProvider = new SimpleMessageProvider(shortMessage);
  private static final IStringResourceProvider fullMessageProvider = new SimpleMessageProvider(fullMessage);

  private String info;

  public DataResourceLoaderException(String info) {
    super(errorKey);
    this.info = info;
  }

  public DataResourceLoaderException(String info, @Nonnull Exception exception) {
    super(errorKey, exception);
    this.info = info;
  }

  public DataResourceLoaderException(Exception exception) {
    // Passes errorKey as the info text, so the message shows "DataResourceLoaderError" where the
    // other constructors show the caller's text.
    this(errorKey, exception);
  }

  @Override
  protected IStringResourceProvider getMessageProvider() {
    // A null triggering exception selects the template without $(exception).
    return getTriggeringException() == null ? shortMessageProvider : fullMessageProvider;
  }

  @Override
  public IValueProvider<String, Object> getValueProvider() {
    // A new provider is built on each call, and it reads info and the triggering exception at
    // lookup time.
    return new IValueProvider<String, Object>() {
      @Override
      public Object getValue(String name) {
        if (name.equals(infoKey)) {
          return info;
        }
        else if (name.equals(exceptionKey)) {
          return getTriggeringException();
        }
        // Names other than the two placeholder keys yield null.
        return null;
      }
    };
  }
}
