package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTConnectionState;
import com.zalrizo.eltrader.engine.esevent.ELTConnectionStateEvent;
import com.zalrizo.util.PrimeNumbers;
import com.zalrizo.util.map.ObjectToIntHashMap;

/**
 *  Extraction of logout text received from the counterpart.
 *  This util class provides each logout only once per connection, when it appears first.
 */
public class ELTReceivedLogoutTextExtractor {

  /**
   * Maps each connection to the highest logout message id reported so far.
   */
  private final ObjectToIntHashMap<ELTConnectionName> lastUniformIds = new ObjectToIntHashMap<ELTConnectionName>(PrimeNumbers.getNearestGreaterPrime(10));

  public ELTReceivedLogoutTextExtractor() {
  }

  /**
   *  Get logout text from the 'Connection State Event'.
   *
   * @param stateEvent Instance of ELTConnectionStateEvent, from where logout info should be taken.
   * @return Logout text, or 'null', if there is no logout text or the same logout was reported by this extractor earlier.
   */
  @SuppressWarnings({"ReturnOfNull"})
  public String getLogoutText(ELTConnectionStateEvent stateEvent) {
    final ELTConnectionState connState = stateEvent.getConnectionState();
    final String lastInMsg = connState.getLastInMsg();
    final String lastInText = connState.getLastInText();

    if (!isLogoutWithText(lastInMsg, lastInText)) {
      return null;
    }

    final ELTConnectionName connName = stateEvent.getConnectionName();

    final int lastInUniformId = connState.getLastInUniformId();

    // The read-compare-write sequence is kept under one lock so concurrent events cannot report
    // the same logout twice.
    synchronized (lastUniformIds) {
      final int lastRegisteredUniformId = lastUniformIds.get(connName);
      // MIN_VALUE is treated as "nothing recorded yet". Only a strictly newer id is reported; for
      // example, after id 7 has been reported, another event carrying 7 returns null.
      if (lastRegisteredUniformId == Integer.MIN_VALUE || lastRegisteredUniformId < lastInUniformId) {
        lastUniformIds.put(connName, lastInUniformId);
      } else {
        return null;
      }
    }

    return lastInText;
  }

  private static boolean isLogoutWithText(final String lastMsgType, final String lastMsgText) {
    // Only a logout message whose text is non-null and non-empty counts.
    return (ELT.MSGTYPE_LOGOUT.equals(lastMsgType) && lastMsgText != null && !lastMsgText.isEmpty());
  }
}
