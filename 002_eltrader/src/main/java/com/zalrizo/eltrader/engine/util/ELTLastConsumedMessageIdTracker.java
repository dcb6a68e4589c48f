/*
 * Holds one last consumed message id per ELTConnectionMessageIdType in an int array indexed by the
 * type's ordinal. A new tracker sets every slot to the type's initial id minus 1, which toString
 * treats as nothing consumed. Ids can be set by type, or by id alone with the type derived from
 * the id. Trackers combine slot by slot through maximums or minimums, either in place or into a
 * new copy.
 */
package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.ELTSystem;

import java.io.Serializable;
import java.util.Arrays;

public final class ELTLastConsumedMessageIdTracker implements Serializable, Cloneable
{
  private static final long serialVersionUID = -3518588792231604388L;


  /**
   * Starts with the default counters and then stores each given id under its
   * {@link ELTConnectionMessageIdType}.
   *
   * @param ids message ids to store
   */
  public ELTLastConsumedMessageIdTracker(int... ids)
  {
    // Defaults are set first, so any type not named by an id keeps initial id minus 1; when two
    // ids share a type, the later one wins.
    this();

    for (int id : ids)
    {
      this.setLastConsumedMessageId(id);
    }
  }




  // Copies last seen message ids on the base of the last consumed tracker.
  public ELTLastConsumedMessageIdTracker(ELTLastConsumedMessageIdTracker source)
  {
    // The field initializer has already made an array of the right length, and copying every slot
    // replaces all defaults; a null source throws NullPointerException.
    System.arraycopy(source.lastConsumedIds, 0, this.lastConsumedIds, 0, lastConsumedIds.length);
  }




  /**
   * Initializes counters with values of {@link ELTConnectionMessageIdType#getInitialId() initial id} <code>- 1</code>.
   */
  public ELTLastConsumedMessageIdTracker()
  {
    for (ELTConnectionMessageIdType type : ELTConnectionMessageIdType.values())
    {
      // Example: if a type's initial id were 1, its slot would start at 0, one below the first id
      // it can hold.
      this.lastConsumedIds[type.ordinal()] = type.getInitialId() - 1;
    }
  }




  @Override
  public ELTLastConsumedMessageIdTracker clone()
  {
    ELTLastConsumedMessageIdTracker result = null;
    try
    {
      result = (ELTLastConsumedMessageIdTracker) super.clone();
      // super.clone copies only the array reference, so the array is cloned as well; without this
      // the two trackers would share and change each other's ids.
      result.lastConsumedIds = lastConsumedIds.clone();
    }
    catch (CloneNotSupportedException e)
    {
      ELTSystem.getLogFacility().error().write(e);
      // The class is final and implements Cloneable, so Object.clone does not throw here; the
      // catch only logs and rethrows unchecked.
      throw new RuntimeException(e);
    }
    return result;
  }




  public void setLastConsumedMessageId(int messageId)
  {
    // The id kind is found from the id value itself by getMessageIdType.
    this.setLastConsumedMessageId(ELTConnectionMessageIdType.getMessageIdType(messageId), messageId);
  }




  public void setLastConsumedMessageId(ELTConnectionMessageIdType idType, int messageId)
  {
    lastConsumedIds[idType.ordinal()] = messageId;
  }




  public int getLastConsumedMessageId(ELTConnectionMessageIdType idType)
  {
    return lastConsumedIds[idType.ordinal()];
  }




  public void setLastConsumedAdminMessageFromCounterPartyId(int messageId)
  {
    lastConsumedIds[ELTConnectionMessageIdType.ADMIN_FROM_COUNTERPARTY.ordinal()] = messageId;
  }




  public int getLastConsumedAdminMessageFromCounterPartyId()
  {
    return lastConsumedIds[ELTConnectionMessageIdType.ADMIN_FROM_COUNTERPARTY.ordinal()];
  }




  public void setLastConsumedAdminMessageToCounterPartyId(int messageId)
  {
    lastConsumedIds[ELTConnectionMessageIdType.ADMIN_TO_COUNTERPARTY.ordinal()] = messageId;
  }




  public int getLastConsumedAdminMessageToCounterPartyId()
  {
    return lastConsumedIds[ELTConnectionMessageIdType.ADMIN_TO_COUNTERPARTY.ordinal()];
  }




  public void setLastConsumedAppMessageFromCounterPartyId(int messageId)
  {
    lastConsumedIds[ELTConnectionMessageIdType.APP_FROM_COUNTERPARTY.ordinal()] = messageId;
  }




  public int getLastConsumedAppMessageFromCounterPartyId()
  {
    return lastConsumedIds[ELTConnectionMessageIdType.APP_FROM_COUNTERPARTY.ordinal()];
  }




  public void setLastConsumedAppMessageToCounterPartyId(int messageId)
  {
    lastConsumedIds[ELTConnectionMessageIdType.APP_TO_COUNTERPARTY.ordinal()] = messageId;
  }




  public int getLastConsumedAppMessageToCounterPartyId()
  {
    return lastConsumedIds[ELTConnectionMessageIdType.APP_TO_COUNTERPARTY.ordinal()];
  }




  public void setLastConsumedResentMessageId(int messageId)
  {
    lastConsumedIds[ELTConnectionMessageIdType.RESENT.ordinal()] = messageId;
  }




  public int getLastConsumedResentMessageId()
  {
    return lastConsumedIds[ELTConnectionMessageIdType.RESENT.ordinal()];
  }




  /**
   * Sets this tracker to include maximum last consumed ids of 'this' and specified tracker(s).
   *
   * @param anothers
   */
  public void mergeUp(ELTLastConsumedMessageIdTracker... anothers)
  {
    // Each further tracker can raise slots again, so the result is the maximum over this and all
    // of them; e.g. values 5, 7 and 6 for one type end at 7.
    for (ELTLastConsumedMessageIdTracker tracker : anothers)
    {
      for (ELTConnectionMessageIdType idType : ELTConnectionMessageIdType.values())
      {
        this.setLastConsumedMessageId(idType, Math.max(
          this.getLastConsumedMessageId(idType), tracker.getLastConsumedMessageId(idType)));
      }
    }
  }




  /**
   * Sets this tracker to include minimum last consumed ids of 'this' and specified tracker(s).
   *
   * @param anothers
   */
  public void mergeDown(ELTLastConsumedMessageIdTracker... anothers)
  {
    // Works like mergeUp but with min; values 5, 7 and 3 end at 3. An empty argument list leaves
    // this tracker unchanged.
    for (ELTLastConsumedMessageIdTracker tracker : anothers)
    {
      for (ELTConnectionMessageIdType idType : ELTConnectionMessageIdType.values())
      {
        this.setLastConsumedMessageId(idType, Math.min(
          this.getLastConsumedMessageId(idType), tracker.getLastConsumedMessageId(idType)));
      }
    }
  }




  @Override
  public String toString()
  {
    StringBuilder result = new StringBuilder();

    for (ELTConnectionMessageIdType idType : ELTConnectionMessageIdType.values())
    {
      int id = lastConsumedIds[idType.ordinal()];
      // Slots below the initial id, including the default initial id minus 1, are left out; with
      // none set, the text is just the prefix and the brackets.
      if (id >= idType.getInitialId())
      {
        if (result.length() > 0)
        {
          result.append("; ");
        }
        result.append(idType.name()).append('=');
        ELTConnectionMessageIdType.messageIdToString(result, id);
      }
    }

    // The prefix is added only after the loop, because the separator test inside the loop depends
    // on result being empty until the first entry.
    result.insert(0, "Last consumed message Ids: [");
    result.append(']');

    return result.toString();
  }




  public static int getMaxLastConsumedMessageId(ELTConnectionMessageIdType idType,
    ELTLastConsumedMessageIdTracker... trackers)
  {
    // Starts at the no-consumed value, so with no trackers the result is initial id minus 1.
    int result = idType.getInitialId() - 1;
    for (ELTLastConsumedMessageIdTracker tracker : trackers)
    {
      int tId = tracker.getLastConsumedMessageId(idType);
      if (result < tId)
      {
        result = tId;
      }
    }

    return result;
  }




  public static int getMinLastConsumedMessageId(ELTConnectionMessageIdType idType,
    ELTLastConsumedMessageIdTracker... trackers)
  {
    // Starts at the type's maximum id, so with no trackers that maximum is returned.
    int result = idType.getMaxId();
    for (ELTLastConsumedMessageIdTracker tracker : trackers)
    {
      int tId = tracker.getLastConsumedMessageId(idType);
      if (result > tId)
      {
        result = tId;
      }
    }

    return result;
  }




  public static ELTLastConsumedMessageIdTracker getAllMinimums(ELTLastConsumedMessageIdTracker base,
    ELTLastConsumedMessageIdTracker... others)
  {
    // base is copied first, so neither it nor any of the others is changed.
    ELTLastConsumedMessageIdTracker result = new ELTLastConsumedMessageIdTracker(base);
    for (ELTLastConsumedMessageIdTracker other : others)
    {
      result.mergeDown(other);
    }
    return result;
  }




  public static ELTLastConsumedMessageIdTracker getAllMaximums(ELTLastConsumedMessageIdTracker base,
    ELTLastConsumedMessageIdTracker... others)
  {
    ELTLastConsumedMessageIdTracker result = new ELTLastConsumedMessageIdTracker(base);
    for (ELTLastConsumedMessageIdTracker other : others)
    {
      result.mergeUp(other);
    }
    return result;
  }




  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    if (obj.getClass() != this.getClass())
    {
      return false;
    }
    ELTLastConsumedMessageIdTracker other = (ELTLastConsumedMessageIdTracker) obj;
    // Equal when every per-type slot holds the same id, compared in ordinal order.
    return Arrays.equals(this.lastConsumedIds, other.lastConsumedIds);
  }




  /**
   * Last consumed id per message id type, indexed by the type's ordinal.
   */
  private int[] lastConsumedIds = new int[ELTConnectionMessageIdType.values().length];
}
