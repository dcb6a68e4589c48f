package com.zalrizo.util.dataloader;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.TimerTask;
import com.zalrizo.util.mutabletypes.MutableInteger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The class reads records from lines of text (files, resources or a given string)
 * according to specified format.
 * 
 * You create instance of this class and supply a reference to instance of IRecordProcessor-implementor.
 * Each record read is passed to IRecordProcessor.process.
 */

public class RecordLoader implements Runnable
{

  /** The property specifies action name, which should be passed to IRecordProcessor.process*/
  public static final String  ACTION_FIELD      = "Action";

  /** The property specifies delay in milliseconds between this record and previous one */
  public static final String  DELAY_FIELD       = "Delay";

  /** The property specifies id of the record, which should be passed to IRecordProcessor.process
   *  for filtering purposes*/
  public static final String  RECORD_ID_FIELD   = "RecordId";
  
  /** The property specifies time moment when record was generated */
  public static final String  TIMESTAMP_FIELD   = "Timestamp";

  /** The property specifies time interval from the moment of start of the RecordLoader, when record should be processed*/
  public static final String  INTERVAL_FIELD    = "Interval";

  /** Prefix of a value that holds a double in bit format.
   *  It is used to pass doubles in bit format to make them equals to each other
   */
  public static final String  BIT_FIELD_PREFIX  = "B";

  /** Default prefix that specifies lines that should be ignored (treated as commens)
   * by reader thread
   */
  public static final String  DEFAULT_COMMENT_PREFIX = "#";
  
  /** Prefix of lines that does not specify any comments */
  public static final String  NO_COMMENT_PREFIX = null;
  
  /** Char sequence that represent tabulation*/
  private static final String     DEFAULT_DELIMITER            = "\t";

  /** Default minimal delay that is actually slept */
  private static final long       DEFAULT_MIN_SLEEP_INTERVAL   = 15; //ms

  /** Delays greater than this value are treated as too big and replaced by one second */
  private static final long MAX_SLEEP_INTERVAL = 1000 * 60 * 60; // 1 hour

  private String                  fileName;

  private int                     iterations;

  private long                    stopAfter;

  private long                    delayInterval;

  private long                    startDelay;

  private int                     maxRecords;

  private Thread                  thread;

  private boolean                 suspended                    = false;

  private IRecordProcessor        processor;
  
  private IRecordFilter           filter;
  
  private String                  content;

  private boolean                 ignoreErrors;
  
  private boolean                 isResource;
  
  private boolean                 hasHeader;
  
  private long                    minSleepInterval             = DEFAULT_MIN_SLEEP_INTERVAL;
  
  private String                  delimiters                   = DEFAULT_DELIMITER;
  
  private ArrayList<WrongFileFormatException> errors           = new ArrayList<WrongFileFormatException>();
  
  private double                              accelerationRatio = 1.0;

  private String                  timestampFormat              = "yyyy/MM/dd HH:mm:ss:SSS zzz";
  
  private String                  commentPrefix                = DEFAULT_COMMENT_PREFIX;
  
  private boolean                 headerless;

  /** The field in records, which value specifies action name.
      The action should be passed to IRecordProcessor.process
  */
  private String              actionField = ACTION_FIELD;

  /** The field in records, which value specifies delay in milliseconds between this record and previous one */
  private String              delayField = DELAY_FIELD;

  /** The field in records, which value specifies id of the record. 
      The id should be passed to IRecordProcessor.process
      for filtering purposes*/
  private String              recordIdField = RECORD_ID_FIELD;

  private String              timestampField = TIMESTAMP_FIELD;

  private String              intervalField = INTERVAL_FIELD;

  /**
   * Creates a RecordLoader that replays the given file or resource once.
   * @param fileName File or resource name to load from
   * @param processor A record processor to pass controll to
   * @param ignoreErrors When set to true = RecordLoader will not interrupt it's working 
   *        after encountering an error
   * @param isResource True - the name is a resource name and records are loaded synchronously.
   *        False - the name is a file name and records are loaded in a separate thread.
   * @param hasHeader True - first line of the resource FEED will be treated 
   *        as a header, containing names of fields. 
   *        False - RecordLoader will use indices of fields in every string 
   *        instead of their names.
   * @throws ResourceLoaderException declared by the initialization
   */
  public RecordLoader(String fileName, IRecordProcessor processor, final boolean ignoreErrors, boolean isResource, boolean hasHeader) throws ResourceLoaderException
  {
    this(fileName, processor, 1, -1, -1, -1, ignoreErrors, isResource, hasHeader, -1, false);
  }

  public RecordLoader(String fileName, IRecordProcessor processor, int iterations, long stopAfter,
      long delayInterval, long startDelay) throws ResourceLoaderException
  {
    this(fileName, processor, iterations, stopAfter, delayInterval, startDelay, false, false);
  }

  public RecordLoader(String fileName, IRecordProcessor processor, int iterations, long stopAfter,
      long delayInterval, long startDelay, final boolean ignoreErrors, final boolean isResource) throws ResourceLoaderException
  {
    this(fileName, processor, iterations, stopAfter, delayInterval, startDelay, ignoreErrors, isResource, true, -1, false);
  }

  public RecordLoader(String fileName, IRecordProcessor processor, int iterations, long stopAfter,
      long delayInterval, long startDelay, final boolean ignoreErrors, final boolean isResource, boolean hasHeader, int maxRecords, boolean headerless) throws ResourceLoaderException
  {
    initialize(fileName, processor, iterations, stopAfter, delayInterval, startDelay, ignoreErrors, isResource, hasHeader, maxRecords, headerless);
  }

  /** Constructor that takes file content from content argument */
  public RecordLoader(IRecordProcessor processor, String content, boolean ignoreErrors, boolean hasHeader, int maxRecords)
  {
    this(processor, content, ignoreErrors, hasHeader, maxRecords, true);
  }

  public RecordLoader(IRecordProcessor processor, String content, boolean ignoreErrors, boolean hasHeader, int maxRecords, boolean headerless)
  {
    this.content = content;
    try
    {
      initialize(null, processor, 1, -1, -1, -1, ignoreErrors, true, hasHeader, maxRecords, headerless);
    }
    catch (ResourceLoaderException e)
    {
      // This exception is not expected here
      GlobalSystem.getLogFacility().error().write(e);
    }
  }
  
  /**
   * Methods converts double value to bit representation
   * @param value - value to conver
   * @return - bit representation
   */
  public static String getBitFlagRepresentation(double value)
  {
    return BIT_FIELD_PREFIX
        + String.valueOf(Double.doubleToLongBits(value));
  }

  /**
   * Methods converts bit representation to double
   * @param representation bit representation or plain double string
   * @return the double value
   */
  public static double getDoubleFromRepresentation(String representation)
  {
    if (representation.startsWith(BIT_FIELD_PREFIX))
    {
      representation = representation.substring(BIT_FIELD_PREFIX.length());
      return Double.longBitsToDouble(Long.parseLong(representation));
    }
    return Double.parseDouble(representation);
  }
  
  /**
   * Set min interval between sequential delays to speedup replay
   * 15 ms by default
   * @param minSleepInterval
   */
  public void setMinSleepInterval(long minSleepInterval)
  {
    if (minSleepInterval > 0)
      this.minSleepInterval = minSleepInterval;
  }

  private void initialize(String fileName, IRecordProcessor processor,
      int iterations, long stopAfter, long delayInterval, long startDelay,
      final boolean ignoreErrors, final boolean isResource, final boolean hasHeader, final int maxRecords, final boolean headerless) throws ResourceLoaderException
  {
    this.processor = processor;
    if (processor instanceof IRecordFilter)
    {
      filter = (IRecordFilter) processor;
    }
    this.iterations = iterations;
    this.stopAfter = stopAfter;
    this.delayInterval = delayInterval;
    this.fileName = fileName;
    this.startDelay = startDelay;
    this.hasHeader = hasHeader;
    this.maxRecords = maxRecords;
    this.isResource = isResource;
    if (!this.isResource)
    {
      thread = new Thread(this, "RecordLoader thread");
    }
    this.ignoreErrors = ignoreErrors;
    this.headerless = headerless;
  }

  public String getActionMagicFieldName()
  {
    return actionField;
  }

  /**
   * Sets a custom name of field in records representing an Action to take.
   * @param name a custom field name
   */
  public void setActionMagicFieldName(String name)
  {
    actionField = name;
  }

  public String getDelayMagicFieldName()
  {
    return delayField;
  }

  /**
   * Sets a custom name of field in records representing a delay (in milliseconds)
   * before processing record.
   * @param name a custom field name
   */
  public void setDelayMagicFieldName(String name)
  {
    delayField = name;
  }

  public String getRecordIdMagicFieldName()
  {
    return recordIdField;
  }

  /**
   * Sets a custom name of field in records representing a record unique identifier
   * @param name a custom field name
   */
  public void setRecordIdMagicFieldName(String name)
  {
    recordIdField = name;
  }

  public String getTimestampMagicFieldName()
  {
    return timestampField;
  }

  /**
   * Sets a custom name of field in records representing a record's timestamp
   * @param name a custom field name
   */
  public void setTimestampMagicFieldName(String name)
  {
    timestampField = name;
  }

  public String getIntervalMagicFieldName()
  {
    return intervalField;
  }

  /**
   * Sets a custom name of field in records representing a relative timestamp (time interval)
   * @param name a custom field name
   */
  public void setIntervalMagicFieldName(String name)
  {
    intervalField = name;
  }

  private String[] findFiles() throws ResourceLoaderException
  {
    if (fileName != null)
    {
      if (isResource)
      {
        ResourceLoader rl = ResourceLoader.getInstance();
        return rl.findResources(fileName);
      }
      else
      {
        return (new ResourceLoader.FileLoader()).findResourceNames(fileName.replace(File.separatorChar, '/'));
      }
    }
    else
    {
      // With in-memory content there is no name; the single null entry makes openReader read from
      // content.
      return new String[] { fileName };
    }
  }
  
  private BufferedReader openReader(String fileName) throws ResourceLoaderException
  {
    BufferedReader br;
    try
    {
      if (fileName != null)
      {
        if (isResource)
        {
          ResourceLoader rl = ResourceLoader.getInstance();
          byte[] data = rl.loadResource(fileName);
          // Resource bytes are decoded with the platform default charset.
          br = new BufferedReader(new StringReader(new String(data)));
        }
        else
        {
          br = new BufferedReader(new FileReader(fileName));
        }
      }
      else
      {
        // content was initialized in constructor, do not reset it
        br = new BufferedReader(new StringReader(content));
      }
    }
    catch (FileNotFoundException e)
    {
      throw ResourceLoaderException.createResourceNotFoundException(fileName, e);
    }
    return br;
  }  
  
  /**
   *  Sets symbol to use to separate two fileds in string 
   * @param delimiters
   */
  public void setDelimiters(String delimiters)
  {
    this.delimiters = delimiters;
  }

  public void setAccelerationRatio(double acceleration)
  {
    this.accelerationRatio = acceleration;
  }

  public void setTimestampFormatString(String format)
  {
    this.timestampFormat = format;
  }

  /**
   * Sets the prefix of lines that are treated as comments
   * @param commentSequence
   */
  public void setCommentPrefix(String commentSequence)
  {
    this.commentPrefix = commentSequence;
  }

  @Override
  public void run()
  {
    // Only a synchronous resource load with ignoreErrors set keeps going after a format error;
    // file loads and strict resource loads throw from reportError, which ends the file.
    boolean throwOnError = !(isResource && ignoreErrors);
    clearErrors();
    try
    {
      if (startDelay > 0)
        Thread.sleep(startDelay);

      int neededIterations = iterations;
      if (stopAfter > 0)
      {
        GlobalSystem.getTimer().schedule(new TimerTask()
        {
          @Override
          protected void onTimerEvent()
          {
            RecordLoader.this.stop();
          }
        }, stopAfter);
        // With a stop timer the files are replayed over and over until stop() interrupts the
        // thread, whatever iterations says.
        neededIterations = Integer.MAX_VALUE;
      }
      
      SimpleDateFormat sdf = new SimpleDateFormat(timestampFormat, Locale.US);
      // Timestamps are parsed in GMT with US month and zone names, so the same file replays the
      // same delays on any host.
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
      
      String[] fileNames = findFiles();
      
      GlobalSystem.getLogFacility().debug().write("Files to be replayed: " + Arrays.toString(fileNames));

      // A non-positive iterations count with no stopAfter replays nothing; only the END_OF_REPLAY
      // event is sent.
      for (int iteration = 0; iteration < neededIterations; iteration++)
      {        
        for (String fileName : fileNames)
        {
          GlobalSystem.getLogFacility().debug().write("Starting replaying of file " + fileName + " iteration=" + iteration);
          BufferedReader br = openReader(fileName);
          try
          {
            String [] fieldNames = null;
            List    fields = new ArrayList();
            int     actionFieldIndex = -1;
            int     delayFieldIndex = -1;
            int     recordIdFieldIndex = -1;
            int     timestampFieldIndex = -1;
            int     intervalFieldIndex = -1;
            int     numberOfFields = 0;
            String  delimiter = null;
            MutableInteger line = new MutableInteger(0);
            if (hasHeader)
            {
              String headerLine = smartReadLine(br, commentPrefix, line);
              if (headerLine != null)
              {
                String[] hFields = Tokenizer.split(headerLine, delimiters);
                for (int i = 0; i < hFields.length; i++)
                {
                  // Trim header fields
                  hFields[i] = hFields[i].trim();
                }
                numberOfFields = hFields.length;
                // The delimiter is fixed from the header line, so every data row must use the same
                // single delimiter character.
                delimiter = detectDelimiter(headerLine);
                Collections.addAll(fields, hFields);
                // In headerless mode the header only fixes the field count, names and delimiter;
                // no column is treated as action, delay, id, timestamp or interval.
                if (!headerless)
                {
                  actionFieldIndex = fields.indexOf(actionField);
                  delayFieldIndex = fields.indexOf(delayField);
                  recordIdFieldIndex = fields.indexOf(recordIdField);
                  timestampFieldIndex = fields.indexOf(timestampField);
                  intervalFieldIndex = fields.indexOf(intervalField);
                  
                  // Action could be absent - just to skip it
                  if (actionFieldIndex == -1)
                  {
                    if (!ignoreErrors)
                    {
                      reportError(WrongFileFormatException.createFieldIsNotFoundException(actionField), fileName, throwOnError);
                    }
                  }
                  else
                  {
                    // Columns consumed by the loader are dropped from the names handed to the
                    // processor, so fieldNames lines up with the compacted vals array.
                    fields.remove(actionField);
                  }
                  
                  if (delayFieldIndex == -1)
                  {
                    if (!ignoreErrors)
                    {
                      reportError(WrongFileFormatException.createFieldIsNotFoundException(delayField), fileName, throwOnError);
                    }
                  }
                  else
                  {
                    fields.remove(delayField);
                  }

                  if (recordIdFieldIndex == -1)
                  {
                    if (!ignoreErrors)
                    {
                      reportError(WrongFileFormatException.createFieldIsNotFoundException(recordIdField), fileName, throwOnError);
                    }
                  }
                  else
                  {
                    fields.remove(recordIdField);
                  }
                  
                  // Interval is optional and its absence is never reported. The timestamp column
                  // is kept in fieldNames because its value is also passed on in vals.
                  if (intervalFieldIndex >= 0)
                  {
                    fields.remove(intervalField);
                  }
                }
                // Every column was a control column, so there would be nothing to pass to the
                // processor.
                if (fields.size() == 0)
                {
                  reportError(WrongFileFormatException.createAtLeastOneFieldIsRequiredException(), fileName, throwOnError);
                }
                fieldNames = (String[]) fields.toArray(new String[fields.size()]);
              }
            }

            // previous timestamp
            long previousTimestamp = 0;
            // term0 is the wall-clock instant that matches interval 0. It is set from the first
            // record that has an interval, so 0 also means "not set yet".
            long term0 = 0;
            int recordsCounter = 0;
            String row;
            while ((row = smartReadLine(br, commentPrefix, line)) != null)
            {
              checkInterrupted();
              try
              {
                // Without a header the delimiter is chosen from the first data row and then reused
                // for the rest of the file.
                if (delimiter == null)
                  delimiter = detectDelimiter(row);
                
                Tokenizer st = new Tokenizer(row, delimiter);
                int countTokens = st.countTokens();
                // A row whose token count differs from the header ends the file. The rest is read
                // only to find the last line number for the error message.
                if (hasHeader && countTokens != numberOfFields)
                {
                  int lineBeforeSmartRead = line.getValue();
                  while (smartReadLine(br, commentPrefix, line) != null);
                  reportError(WrongFileFormatException.createValuesCountShouldBeTheSameAsFieldNamesOneException(
                      String.valueOf(numberOfFields), String.valueOf(countTokens),
                      lineBeforeSmartRead, line.getValue()), fileName, throwOnError);
                  break;
                }            
                long delay = 0;
                String delayStr = null;
                String recordId = null;
                String action = null;
                String timestamp = null;
                String interval = null;
                int valuesCounter = 0;            
                String[] vals = new String[countTokens];
                boolean skip = false;
                String token;
                // Tokens are counted up to countTokens even when the tokenizer runs out, so vals
                // keeps a fixed length and trailing empty tokens become "".
                for (int i1 = 0; i1 != countTokens; i1++) 
                {
                  if (st.hasMoreTokens())
                  {
                    token = st.nextToken();
                  }
                  else
                  {
                    // Some tokens can be "lost" if they are empty.
                    // So, we assume empty token if "nothing" found
                    token = "";
                  }
                  // When the filter rejects the id, the rest of the row is not tokenized and the
                  // whole record is dropped.
                  if (i1 == recordIdFieldIndex)
                  {
                    recordId = token;
                    if (filter == null)
                    {
                      continue;
                    }
                    skip = filter.shouldSkip(recordId);
                    if (!skip)
                    {
                      continue;
                    }
                    break;
                  }
                  if (i1 == delayFieldIndex)
                  {
                    delayStr = token;
                  }
                  else if (i1 == actionFieldIndex)
                  {
                    action = token;
                  }
                  else if (i1 == timestampFieldIndex)
                  {
                    timestamp = token;
                    // The timestamp is both used for timing and passed on as a value, matching its
                    // place in fieldNames.
                    vals[valuesCounter++] = token;
                  }
                  else if (i1 == intervalFieldIndex)
                  {
                    interval = token;
                  }
                  else
                  {
                    vals[valuesCounter++] = token;
                  }
                }
                if (skip)
                  continue;
                // A fixed delayInterval of zero or more overrides every per-record timing column.
                // The default -1 lets the file drive the timing.
                if (delayInterval >= 0)
                {
                  delay = delayInterval;
                }
                else
                {
                  // Priority is interval, then delay, then timestamp; only the first one present
                  // is used.
                  if (interval != null)
                  {
                    try
                    {
                      long term = Long.parseLong(interval);
                      if (term0 == 0)
                      {
                        // For example, if the first interval is 500 and the clock reads 10000,
                        // term0 is 9500. A later interval of 2000 then sleeps until 11500, minus
                        // the time already spent.
                        term0 = System.currentTimeMillis() - term;
                        delay = 0;
                      }
                      else
                      {
                        delay = Math.max(0, term0 + term - System.currentTimeMillis());
                      }
                    }
                    catch(NumberFormatException e)
                    {
                      GlobalSystem.getLogFacility().error().write(e);
                      // A bad number always throws, even with ignoreErrors; the outer catch logs
                      // it and moves on to the next row.
                      reportError(WrongFileFormatException.createFieldValueCannotBeParsedException(intervalField, interval, line.getValue()), fileName, true);
                      // this is fatal error, because numbers should be parsed
                    }
                  }
                  else if (delayStr != null)
                  {
                    try
                    {
                      delay = Long.parseLong(delayStr);
                    }
                    catch(NumberFormatException e)
                    {
                      GlobalSystem.getLogFacility().error().write(e);
                      reportError(WrongFileFormatException.createFieldValueCannotBeParsedException(delayField, delayStr, line.getValue()), fileName, true);
                      // this is fatal error, because numbers should be parsed
                    }
                  }
                  else if (timestamp != null)
                  {
                    try
                    {
                      long dt = sdf.parse(timestamp).getTime();
                      // The first timestamped record sets the baseline, so it has no delay; each
                      // later one waits for its gap from the previous record.
                      if (previousTimestamp == 0)
                        previousTimestamp = dt;                  
                      delay = dt - previousTimestamp;
                      previousTimestamp = dt;
                    }
                    catch (ParseException e)
                    {
                      GlobalSystem.getLogFacility().error().write(e);
                      reportError(WrongFileFormatException.createFieldValueCannotBeParsedException(timestampField, timestamp, line.getValue()), fileName, true);
                      // this is fatal error, because timestamps should be parsed
                    }
                  }
                }
                // A ratio of 2 halves every delay, for example 3000 ms becomes 1500 ms. Negative
                // delays from out-of-order timestamps fall below minSleepInterval and are not
                // slept.
                delay = (long) (delay / accelerationRatio);
                if (delay > MAX_SLEEP_INTERVAL)
                {
                  // Treat very big delay as one second
                  delay = 1000;
                }
                // Delays shorter than minSleepInterval are dropped rather than slept, which
                // shortens replay of dense data.
                if (delay >= minSleepInterval)
                  Thread.sleep(delay); // Lets speedup test code a little bit               
                // Wait if we shouldn't replay data now
                waitIfNecessary();
                
                // if class does not map IDs skup ID
                if (recordIdFieldIndex == -1)
                {
                  recordId = null;
                }

                // skup action if it is not signified
                if (actionFieldIndex == -1)
                {
                  action = null;
                }
                // If number of records in replayed data exceeds its maximum capacity specified by maxRecords
                if (maxRecords > 0 && ++recordsCounter > maxRecords)
                {
                  // Let us consider such data input to be corrupted
                  reportError(WrongFileFormatException.createNumberOfRecordsIsTooBigException(maxRecords), fileName, throwOnError);
                  break;
                }
                // Make actual processing (send data to user's code)
                processor.process(recordId, action, fieldNames, vals, line.getValue());
              }
              catch (InterruptedException ex)
              {
                // Rethrow so that an interruption ends the replay
                throw ex;
              }              
              catch (Exception re)
              {
                // Any other failure in a row, including format errors thrown by reportError, is
                // logged and the next row is read.
                GlobalSystem.getLogFacility().error().write(re);
              }
            }
          }
          finally
          {
            // Runs on every exit path, including interruption and errors, so the reader is always
            // closed.
            br.close();
            GlobalSystem.getLogFacility().debug().write("Finished replaying of file " + fileName + " iteration=" + iteration);
          }
        }
      }
    }
    catch (InterruptedException e)
    {
      // Nothing to do on such type of exception (just end work)
    }
    catch (Exception e)
    {
      GlobalSystem.getLogFacility().error().write(e);
    }
    finally
    {
      // Make sure to end-up with END_OF_REPLAY event
      processor.process(null, "END_OF_REPLAY", null, null, -1);
    }
  }

  private void checkInterrupted() throws InterruptedException
  {
    if (Thread.interrupted())
    {
      throw new InterruptedException();
    }
  }

  private String detectDelimiter(String s)
  {
    // If no delimiter character occurs in the line, the whole delimiter string is returned and
    // used as the delimiter.
    String result = delimiters;
    for (int i = 0; i < delimiters.length(); i++)
    {
      if (s.indexOf(delimiters.charAt(i)) >= 0)
      {
        result = delimiters.substring(i, i + 1);
        break;
      }
    }
    return result;
  }
  
  public boolean doesHaveAnyErrors()
  {
    return !errors.isEmpty();
  }

  public ArrayList<WrongFileFormatException> getErrors()
  {
    return errors;
  }

  protected void appendError(WrongFileFormatException error)
  {
    errors.add(error);
  }

  protected void clearErrors()
  {
    errors.clear();
  }  
  
  public void start()
  {
    if (!isResource)
    {
      thread.start();
    }
    else
    {
      // Synchronous run!
      thread = Thread.currentThread();
      run();
    }
  }
  
  public void stop()
  {
    // Must not be called before the thread exists; in synchronous mode the thread is only set by
    // start().
    thread.interrupt();
  }
  
  public void pause()
  {
    // Pause and resume have no effect in synchronous mode, because there is no other thread that
    // could resume it.
    if (!isResource)
      suspended = true;
  }
  
  public void resume()
  {
    if (!isResource)
    {
      suspended = false;
      synchronized (thread)
      {
        // The notify uses the same monitor as waitIfNecessary; suspended is cleared before it so
        // the waiting loop sees false and leaves.
        thread.notify();
      }
    }
  }
  
  public boolean isSuspend()
  {
    return suspended;
  }
  
  public void setDelayInterval(long delayInterval)
  {
    this.delayInterval = delayInterval;
  }
  
  public static String smartReadLine(BufferedReader br, String commentPrefix) throws IOException
  {
    return smartReadLine(br, commentPrefix, null);
  }
  
  /** Method for reading lines from file.
   * This method ignores white space strings and strings, that represent comments.
   * Comments are strings that begins with comment prefix given as argument.
   * If comment prefix is null - there are no comments.
   * White space strings are ignored also if prefix param is set to RecordLoader.NO_COMMENT_PREFIX.
   * @param br - BufferReader
   * @param commentPrefix
   * @param lineNumber MutableInteger - индентификатор обрабатываемой строки, для 
   *        последующего включения последнего в сообщение об ошибке
   * @return the next line, or null at the end of the stream
   * @throws IOException
   */
  protected static String smartReadLine(BufferedReader br, String commentPrefix, MutableInteger lineNumber) throws IOException
  {
    String row;
    do
    {
      row = br.readLine();
      if (lineNumber != null)
      {
        lineNumber.increment();
      }
    }
    // Blank lines are always skipped. Each physical line read is counted, so reported line numbers
    // match the file and are one past the end at EOF.
    while (row != null && (row.trim().length() == 0 || 
        (commentPrefix != NO_COMMENT_PREFIX && row.startsWith(commentPrefix))));
    return row;
  }
  
  protected void waitIfNecessary() throws InterruptedException
  {
    if (!isResource)
    {
      synchronized (thread)
      {
        while (suspended)
        {
          // Looping on suspended guards against spurious wakeups. wait() throws
          // InterruptedException when stop() is called during a pause.
          thread.wait();
        }
      }
    }
  }  
  
  /**
   * Method adds error into held error collection and throws the passed exception, if throwOnError is true
   * @param exception
   * @param fileName
   * @param throwOnError
   * @throws WrongFileFormatException 
   */
  private void reportError(WrongFileFormatException exception, String fileName, boolean throwOnError) throws WrongFileFormatException
  {
    appendError(exception);
    if (throwOnError)
    {
      throw exception;
    }
  }
  
}
