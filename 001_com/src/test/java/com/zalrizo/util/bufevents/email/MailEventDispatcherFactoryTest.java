/*
 * Reads the dispatcher's grouper through reflection and feeds it two mails with the same
 * recipient, sender and subject, the second one high priority. The merged event returned for the
 * second mail must report high priority.
 */
package com.zalrizo.util.bufevents.email;

import static org.junit.Assert.assertTrue;

import com.zalrizo.util.bufevents.BaseBufferedEventDispatcher;
import com.zalrizo.util.bufevents.IEventGrouper;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Mail events merged by recipient, sender and subject.
 */
public class MailEventDispatcherFactoryTest {

    @Test
    @SuppressWarnings("unchecked")
    public void aLaterHighPriorityEventMakesTheMergedMailHighPriority() throws Exception {
        // getDeclaredField finds the field on the class that declares it, whatever its access, and
        // setAccessible lets get read it.
        Field grouper = BaseBufferedEventDispatcher.class.getDeclaredField("grouper");
        grouper.setAccessible(true);
        IEventGrouper<IMailEvent, IMailEvent> mails = (IEventGrouper<IMailEvent, IMailEvent>)
                grouper.get(MailEventDispatcherFactory.createDispatcher(120000, 2));
        mails.groupEvent(0, new PlainMailEvent("ops@mail.example", "alerts@mail.example", "alert", "disk 80%", false));
        IMailEvent merged = mails.groupEvent(0, new PlainMailEvent("ops@mail.example", "alerts@mail.example", "alert", "disk full", true));
        assertTrue(merged.isHighPriority());
    }
}
