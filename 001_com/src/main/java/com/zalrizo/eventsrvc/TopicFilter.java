package com.zalrizo.eventsrvc;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.jms.JMSException;

/**
 * Class that manages filtering of EventService topics for debugging purposes.
 */
public class TopicFilter
{
    private static TopicFilter instance;

    /**
     * Returns the singleton instance of TopicFilter if one has been created via initialize().
     * @return singleton instance of TopicFilter, or null if initialize() has not yet been called
     */
    public static final TopicFilter getInstance()
    {
        return instance;
    }

    /**
     * Initializes the singleton instance of TopicFilter.
     */
    public static synchronized void initialize()
    {
        if (null == instance)
        {
            instance = new TopicFilter();
        }
    }

    protected IntToObjectHashMap topicMap_;
    protected Pattern pattern_;
    protected List tempList_;

    /**
     * Indicates whether or not the passed topic passes through the filter.
     * @param topic to be tested
     * @return true if the passed topic passes through the filter
     */
    public boolean isMatch(ESTopic topic)
    {
        try
        {
            // A topic passes if it matches the pattern or is listed by id. With neither a pattern
            // nor topics set, every topic passes.
            if (null != pattern_ && pattern_.matcher(topic.getTopicName()).matches())
            {
                return true;
            }
            // topicMap_ is read once, because writers swap in a new map and do not change it in
            // place, so this method needs no lock.
            IntToObjectHashMap map = topicMap_;
            if (!map.isEmpty() && map.containsKey(topic.getTopicId()))
            {
                return true;
            }
            if (null == pattern_ && map.isEmpty())
            {
                return true;
            }
            return false;
        }
        catch (JMSException jmse)
        {
            EventService.getLogFacility().error().write(jmse);
            return false;
        }
    }

    /**
     * Writes a String representation of this TopicFilter to the passed Writer.
     * @param out to which this TopicFilter should be written
     */
    public synchronized void dumpFilter(Writer out)
    {
        if (null != pattern_)
        {
            UtilityFunctions.writeln(out, "ES debug filter includes a matching pattern of [" + pattern_.pattern() + "].");
        }
        else
        {
            UtilityFunctions.writeln(out, "ES debug filter does have a matching pattern set.");
        }
        if (!topicMap_.isEmpty())
        {
            UtilityFunctions.writeln(out, "ES debug filter is applying debug output to the following topics:");
            Iterator iter = topicMap_.values().iterator();
            while (iter.hasNext())
            {
                ESTopic topic = (ESTopic) iter.next();
                UtilityFunctions.writeln(out, "\t\t" + topic.toString());
            }
        }
        else
        {
            UtilityFunctions.writeln(out, "ES debug filter does not list any specific topics to match.");
        }
    }

    /**
     * Adds the passed topic ids to the set of topics for which debug messages will be published.
     * @param topicIds
     */
    public void addTopics(int[] topicIds)
    {
        if (null == topicIds || 0 == topicIds.length)
        {
            return;
        }
        ESTopic[] topicArray = null;
        // tempList_ is shared scratch space and is also used by the constructor and
        // rmvTopics(int[]), so it is locked while in use.
        synchronized (tempList_)
        {
            tempList_.clear();
            for (int ii = topicIds.length - 1; 0 <= ii; --ii)
            {
                // Ids at or above the topic array size are skipped before lookup; ids for unknown
                // topics are skipped once lookup returns null.
                if (topicIds[ii] < EventService.getTopicArraySize())
                {
                    ESTopic topic = EventService.getTopic(topicIds[ii]);
                    if (null != topic)
                    {
                        tempList_.add(topic);
                    }
                }
            }
            if (!tempList_.isEmpty())
            {
                topicArray = (ESTopic[]) tempList_.toArray(new ESTopic[tempList_.size()]);
                tempList_.clear();
            }
        }
        if (null != topicArray)
        {
            addTopics(topicArray);
        }
    }

    /**
     * Adds the passed topic names to the set of topics for which debug messages will be published.
     * @param topicNames
     */
    public void addTopics(String[] topicNames)
    {
        if (null == topicNames || 0 == topicNames.length)
        {
            return;
        }
        addTopics(EventService.getTopics(topicNames));
    }

    /**
     * Adds the passed topic array to the set of topics for which debug messages will be published.
     * @param topicArray
     */
    protected synchronized void addTopics(ESTopic[] topicArray)
    {
        if (null == topicArray || 0 == topicArray.length)
        {
            return;
        }
        // Copy-on-write: the changes go into a clone that is published in one assignment, so
        // isMatch never sees a map partway through an update.
        IntToObjectHashMap newMap = (IntToObjectHashMap) topicMap_.clone();
        boolean didUpdate = false;
        for (int ii = topicArray.length - 1; 0 <= ii; --ii)
        {
            if (null != topicArray[ii] && !newMap.containsKey(topicArray[ii].getTopicId()))
            {
                newMap.put(topicArray[ii].getTopicId(), topicArray[ii]);
                didUpdate = true;
            }
        }
        if (didUpdate)
        {
            topicMap_ = newMap;
        }
    }

    /**
     * Removes the passed topicIds from the set of topics for which debug messages will be published.
     * @param topicIds
     */
    public void rmvTopics(int[] topicIds)
    {
        if (null == topicIds || 0 == topicIds.length)
        {
            return;
        }
        ESTopic[] topicArray = null;
        synchronized (tempList_)
        {
            tempList_.clear();
            for (int ii = topicIds.length - 1; 0 <= ii; --ii)
            {
                if (topicIds[ii] < EventService.getTopicArraySize())
                {
                    ESTopic topic = EventService.getTopic(topicIds[ii]);
                    if (null != topic)
                    {
                        tempList_.add(topic);
                    }
                }
            }
            if (!tempList_.isEmpty())
            {
                topicArray = (ESTopic[]) tempList_.toArray(new ESTopic[tempList_.size()]);
                tempList_.clear();
            }
        }
        if (null != topicArray)
        {
            rmvTopics(topicArray);
        }
    }

    /**
     * Removes the passed topicNames from the set of topics for which debug messages will be published.
     * @param topicNames
     */
    public void rmvTopics(String[] topicNames)
    {
        if (null == topicNames || 0 == topicNames.length)
        {
            return;
        }
        rmvTopics(EventService.getTopics(topicNames));
    }

    /**
     * Removes the passed topics from the set of topics for which debug messages will be published.
     * @param topicArray
     */
    protected synchronized void rmvTopics(ESTopic[] topicArray)
    {
        if (null == topicArray || 0 == topicArray.length)
        {
            return;
        }
        // As with addTopics, the clone is published only if something was actually removed.
        IntToObjectHashMap newMap = (IntToObjectHashMap) topicMap_.clone();
        boolean didUpdate = false;
        for (int ii = topicArray.length - 1; 0 <= ii; --ii)
        {
            if (null != topicArray[ii] && null != newMap.remove(topicArray[ii].getTopicId()))
            {
                didUpdate = true;
            }
        }
        if (didUpdate)
        {
            topicMap_ = newMap;
        }
    }

    /**
     * Clears the complete set of topics for which messages will be displayed.
     */
    protected synchronized void clearTopics()
    {
        topicMap_ = new IntToObjectHashMap();
    }

    /**
     * Clears the pattern for which topic names will be matched.
     */
    protected void clearPattern()
    {
        pattern_ = null;
    }

    /**
     * Using the passed pattern, this method attempts to initialize the pattern matching for the filter.
     * If an error is encountered, the exception message will be output to the passed Writer,
     * or to the error log if out is null.
     * @param pattern
     */
    protected void initializePatternParser(String pattern, Writer out)
    {
        // An empty or null pattern turns off matching by name.
        if (null == pattern || 0 >= pattern.length())
        {
            pattern_ = null;
            return;
        }
        try
        {
            pattern_ = Pattern.compile(pattern);
        }
        catch (PatternSyntaxException pse)
        {
            if (null != out)
            {
                UtilityFunctions.writeln(out, pse.getMessage());
            }
            else
            {
                EventService.getLogFacility().error().write(pse);
            }
            // An invalid pattern clears any earlier one instead of keeping it.
            pattern_ = null;
        }
    }

    /**
     * Constructor.
     */
    protected TopicFilter()
    {
        topicMap_ = new IntToObjectHashMap();
        // Must be created before the topic list is read from config, because the constructor uses
        // it for the parsed names.
        tempList_ = new ArrayList();

        // read in the initial topic list
        String topicListStr = GlobalSystem.getConfigProperties().getPropertyStringValue("eventServiceTopicList", null);
        if (null != topicListStr && 0 < topicListStr.length())
        {
            StringTokenizer tokens = new StringTokenizer(topicListStr, ",", false);
            while (tokens.hasMoreElements())
            {
                // Names are split on commas and trimmed; names of unknown topics are dropped by
                // the lookup in addTopics.
                tempList_.add(tokens.nextToken().trim());
            }
            if (!tempList_.isEmpty())
            {
                addTopics((String[]) tempList_.toArray(new String[tempList_.size()]));
            }
        }

        // read in the initial topic pattern and initialize the parser
        String pattern = GlobalSystem.getConfigProperties().getPropertyStringValue("eventServiceTopicPattern", null);
        initializePatternParser(pattern, null);
    }
}
