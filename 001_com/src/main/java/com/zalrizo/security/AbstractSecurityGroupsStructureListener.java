/*
 * Turns JMS security change events into one callback. onMessage checks the event class and, for
 * group or user events, also the type code, then calls the subclass's securityStructureChanged
 * hook. Bulk events for all data, all users or all groups call the hook whatever their content.
 * Any other message class, and any type code not listed, is ignored without logging.
 */
package com.zalrizo.security;

import com.zalrizo.security.esevents.SecurityAllDataIsChangedEvent;
import com.zalrizo.security.esevents.SecurityGroupDataIsChangedEvent;
import com.zalrizo.security.esevents.SecurityGroupsDataIsChangedEvent;
import com.zalrizo.security.esevents.SecurityUserDataIsChangedEvent;
import com.zalrizo.security.esevents.SecurityUsersDataIsChangedEvent;

import javax.jms.Message;
import javax.jms.MessageListener;

public abstract class AbstractSecurityGroupsStructureListener implements MessageListener
{
   // =========================================================================
   // methods
   // =========================================================================

   public void onMessage(Message message)
   {
      // The per-group and per-user checks run before the bulk-event branch. A type code not listed
      // in a case falls to default and is dropped.
      if (message instanceof SecurityGroupDataIsChangedEvent)
      {
         switch (((SecurityGroupDataIsChangedEvent)message).getType())
         {
         case SecurityGroupDataIsChangedEvent.REMOVE:
         case SecurityGroupDataIsChangedEvent.FULL_UPDATE:
         case SecurityGroupDataIsChangedEvent.ADD_CHILDREN:
         case SecurityGroupDataIsChangedEvent.REMOVE_CHILDREN:
         case SecurityGroupDataIsChangedEvent.REMOVE_ALL_CHILDREN:
                        securityStructureChanged();
                        break;
         default:
            // unknown message
         }
      }
      else if (message instanceof SecurityUserDataIsChangedEvent)
      {
         switch (((SecurityUserDataIsChangedEvent)message).getType())
         {
         // User events call the hook only for remove, create and full update. Any other user event
         // type is ignored.
         case SecurityUserDataIsChangedEvent.REMOVE:
         case SecurityUserDataIsChangedEvent.CREATE:
         case SecurityUserDataIsChangedEvent.FULL_UPDATE:
                        securityStructureChanged();
                        break;
         default:
            // unknown message
         }
      }
      else if (message instanceof SecurityAllDataIsChangedEvent ||
               message instanceof SecurityUsersDataIsChangedEvent ||
               message instanceof SecurityGroupsDataIsChangedEvent)
      {
         securityStructureChanged();
      }
   }

   /**
    * Called once for each matching message on the thread that delivers it. Several messages in a
    * row cause the same number of calls, because nothing merges them.
    */
   protected abstract void securityStructureChanged();
}
