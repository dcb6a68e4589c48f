package com.zalrizo.util.defaulting.actions;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.defaulting.IDefaulterLogger;
import com.zalrizo.util.defaulting.pool.DefaulterFormatterPool;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 *
 * The action which logs the message.
 *
 */
public class DefaulterLogAction extends AbstractDefaulterInfoAction {


   /**
    * A type of this action.
    */
   public static final Object ACTION_TYPE = "Log";

   /**
    * Name of the logger to use to log the message.
    */
   private String loggerName;

   /**
    * Text of the message to log.
    */
   private String message;
   
   /**
    * A resolved logger used to log the message.
    */
   private Logger logger;
   
   /**
    * A formatter pool for the message on running defaulting rules.
    */
   private DefaulterFormatterPool formatterPool;

   /**
    * Constructs a new DefaulterLogAction object.
    * 
    * @param loggerName the name of the logger to use.
    * @param message - text of the message to log.
    * @param comment - the comment for this action.
    */
   public DefaulterLogAction(String loggerName, String message, String comment) {
      super(comment);
       this.loggerName = loggerName;
       // An empty or null logger name leaves logger null, so performActionImpl falls back to the
       // data provider's own logger or the global debug log.
       if (this.loggerName != null && this.loggerName.length() > 0) {
           this.logger = Logger.getLogger(this.loggerName);
       }
       this.message = message;
       // Without a message there is no formatter pool; the action then logs its own toString
       // description instead of a formatted text.
       if (this.message != null && this.message.length() > 0) {
           this.formatterPool = new DefaulterFormatterPool(this.message);
       }
   }

   /**
    * Returns a type of this action. One of predefined type identifiers.
    *
    * @return a type of this action.
    *
    * @see #ACTION_TYPE
    */
   public Object getActionType() {
      return ACTION_TYPE;
   }


    public String getLoggerName() {
        return loggerName;
    }
    
    public String getMessage() {
        return message;
    }

    @Override
    public Map<Object, Object[]> getFieldsAndValues(IDefaulterDataProvider manager) {
        // A log action neither reads nor writes fields, so it reports no fields and returns null
        // rather than an empty map.
        return null;
    }

    @Override
   public String toString() {
      return ACTION_TYPE + " message '" + message + "'" 
              + ((loggerName != null && !loggerName.isEmpty()) ? " using logger '" + loggerName + "'" : "");
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public String toString(IFieldsMetaData fieldsMetaData, IDefaulterHelper dataManager) {
      return toString();
   }

   /**
    * Performs an action using current data from data provider.
    * @param dataProvider provider of data.
    * @throws Exception if fails.
    */
   @Override
   protected void performActionImpl(IDefaulterHelper dataProvider) throws Exception {
       // A pooled formatter is borrowed per call so concurrent rule runs do not share one
       // formatter's state.
       String messageToLog = formatterPool != null ? formatterPool.getReusable(dataProvider).format(dataProvider) : toString(dataProvider.getFieldsMetaData(), dataProvider);
       // Order of preference: the named log4j logger, then a provider that can log itself, then
       // the global debug channel at debug level.
       if (logger != null) {
           logger.info(messageToLog);
       } else if (dataProvider instanceof IDefaulterLogger) {
           ((IDefaulterLogger)dataProvider).log(messageToLog);
       } else {
           // With no named logger and a provider that cannot log, the message goes out at debug
           // level and is only visible when debug output is enabled.
           GlobalSystem.getLogFacility().debug().write(messageToLog);
       }
   }   

   /**
    * Runs a dry run of the action using current data from data provider.
    * @param dataProvider provider of data.
    * @throws DefaulterException if fails.
    */
    @Override
    public void runDry(IDefaulterHelper dataProvider) throws DefaulterException {
        // A dry run only checks that the message format can be built and applied; nothing is
        // written to any log.
        if (formatterPool != null) {
            formatterPool.getReusable(dataProvider).format(dataProvider);
        }
    }

}
