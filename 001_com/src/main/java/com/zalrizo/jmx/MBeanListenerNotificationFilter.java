package com.zalrizo.jmx;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.management.Notification;

/**
 * This class encapsulates criteria used to filter whether a notification for
 * a specific MBean instance should be forwarded to a subscriber.
 */
public class MBeanListenerNotificationFilter
implements INotificationFilter
{
    // ---------------------------- Constants ---------------------------------
    private static final long serialVersionUID = 1L;

    /**
     * Configuration attribute name used on a listener instance that specifies
     * the delimited list of notification types the registered handler would
     * like to receive. Notifications matching the ATTR_NOTIFICATION_EXP
     * entry are accepted as well.
     */
    protected static final String ATTR_NOTIFICATION_LIST = "notificationList";

    /**
     * Configuration attribute name used on a listener instance that specifies
     * the Java regular expression that is used to match against the
     * notification name.  The string value will be passed directly to
     * Pattern.compile.
     *
     * @see java.util.regex.Pattern
     */
    protected static final String ATTR_NOTIFICATION_EXP = "notificationExp";

    // ---------------------------- Fields ------------------------------------
    /**
     * The set of notifications that will be forwarded to a notification
     * subscriber.  This will be null if the list is empty; if no expression
     * is set either, all notifications will be forwarded.
     */
    protected transient Set notifications_;

    /**
     * Expression used to filter notifications, based on  their notification
     * type.
     */
    protected transient Pattern pattern_;

    // ---------------------------- INotificationFilter Implementation ---------
    /**
     * Method to set up the filter.
     *
     * @param   cfgData Configuration data for this filter.  This will contain
     *  the entries specifying the criteria.
     */
    @Override
    public void initialize(XMLData cfgData)
    {
        // add all notification names included in the delimited,
        // configured list
        addNotifications(cfgData.getAttributeArrayValue(
            ATTR_NOTIFICATION_LIST, ",;\t|", true, null));

        // An empty or missing expression clears the pattern. With no list either, every
        // notification passes.
        setExpression(cfgData.getAttributeStringValue(
            ATTR_NOTIFICATION_EXP, null));
    }

    /**
     * Adds a specific set of tags to those currently added to this filter.
     *
     * @param   tags Array to be used to add tags; null or empty arrays will be
     *  ignored.
     */
    protected void addNotifications(String tags[])
    {
        // The set is created only when at least one tag is given. It stays null otherwise, which
        // together with a null pattern means all notifications pass.
        if ((null != tags) && (0 < tags.length))
        {
            if(null == notifications_)
                notifications_ = new HashSet();

            // Order is irrelevant because the tags go into a set.
            for(int ii=tags.length-1;0<=ii;--ii)
            {
                notifications_.add(tags[ii]);
            }
        }
    }

    /**
     * Sets the regular expression to use.
     *
     * @param    exp Java format regular expression.
     */
    protected void setExpression(String exp)
    {
        // An invalid expression is only logged, and any previously compiled pattern is kept.
        if ((null != exp) && (0 < exp.length()))
        {
            try
            {
                pattern_ = Pattern.compile(exp);
            }
            catch(PatternSyntaxException exp2)
            {
                GlobalSystem.getLogFacility().error().write(exp2);
            }
        }
        else
        {
            pattern_ = null;
        }
    }

    // ---------------------------- JMX Methods -------------------------------------
    /**
     * Determines whether the incoming notification should be passed on to
     * handler for processing.
     */
    @Override
    public boolean isNotificationEnabled(Notification notification)
    {
        /*
         *  If both the notification set is null and the compiled expression
         *  is null --- all messages get through
         *
         *  If the names in the notification set matches the notification
         *  name --- the message gets through.
         *
         *  Else check to see if the compiled expression matches the
         *  notification name - if so ---- the message gets through.
         */
        return ((notifications_==null && pattern_==null) ||
                (notifications_ != null && notifications_.contains(notification.getType())) ||
                (pattern_ != null && pattern_.matcher(notification.getType()).matches()));
    }

    /**
     * Both fields are transient; only the tag set and the pattern's source string are written, in
     * that order.
     */
    private void writeObject(ObjectOutputStream out)
    throws IOException
    {
        // write out the list of tags that will not be filtered out
        out.writeObject(notifications_);

        // write out the expression used to filter notifications
        UtilityFunctions.writeString(out,
            (null != pattern_) ? pattern_.pattern() : null);
    }

    private void readObject(ObjectInputStream in)
    throws IOException,
        ClassNotFoundException
    {
        // Must read in the same order as writeObject. The pattern is recompiled, and an invalid
        // one is logged rather than thrown.
        notifications_ = (Set) in.readObject();

        // create the Java pattern instance
        setExpression(UtilityFunctions.readString(in, new StringBuilder()));
    }
}
