/*
 * Feeds live connection-state records into the report targeting framework. The constructor builds
 * a three-field record context and caches the field indices, and `subscribe` and
 * `updateRecordForEvent` rely on those indices, so construction must come first. `setSource`
 * registers this object with the engine proxy for connection-info messages. `subscribe` fills a
 * record by querying the engine directly. Later `ELTConnectionStateEvent`s arrive in `onEvent` and
 * are passed to the inherited `onEvent`, keyed by connection name.
 */
package com.zalrizo.eltrader.engine.report;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTConnectionState;
import com.zalrizo.eltrader.engine.esevent.ELTConnectionStateEvent;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.targeting.RPTCustomTargetingEventSource;
import com.zalrizo.report.targeting.RPTCustomTargetingEventSourceImplBase;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.xml.XMLData;

public class ELTEngineTargetingEventSource extends RPTCustomTargetingEventSourceImplBase implements IEventListener {
  
  public static final String NAME = "ELTEngineTargetingEventSource";
  
  public static final String FIELD_CONNECTION_NAME = "ConnectionName";
  public static final String FIELD_CONNECTION_STATE = "ConnectionState";
  public static final String FIELD_IS_CONNECTED = "IsConnected";
  
  private RPTRecordContext recordContext;
  
  private int connectionNameIndex;
  private int connectionStateIndex;
  private int isConnectedIndex;

  public ELTEngineTargetingEventSource (XMLData data) {
    // The context is built from `getRecordFieldNames` and `getRecordFieldTypes`, so the two arrays
    // must keep the same length and order.
    recordContext = new RPTRecordContext(getRecordFieldNames(), getRecordFieldTypes());
    connectionNameIndex = recordContext.getFieldIndex(FIELD_CONNECTION_NAME);
    connectionStateIndex = recordContext.getFieldIndex(FIELD_CONNECTION_STATE);
    isConnectedIndex = recordContext.getFieldIndex(FIELD_IS_CONNECTED);
  }
  
  @Override
  public void setSource (RPTCustomTargetingEventSource source){
    super.setSource(source);
    XMLData data = new XMLData();
    // Connection names are set to "*". Only connection-info messages are requested; admin and
    // application messages are switched off.
    data.setAttributeValue("connectionNames", "*");
    data.setAttributeValue("subscribeForConnInfo", true);
    data.setAttributeValue("subscribeForAdminMsgs", false);
    data.setAttributeValue("subscribeForAppMsgs", false);
    data.setAttributeValue("subscribeDirectly", false);
    try {
      // A failed subscription is only logged. The source stays set but gets no events from the
      // engine.
      ELTSystem.getEngineProxy().subscribe(GlobalSystem.getUserTicket(), this, data);
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(e);
    }
  }
  
  @Override
  public Object composeSubscriptionIdentifier (Object[] paramValues) {
    // Only the first parameter value becomes the identifier. Any other values are ignored, and an
    // empty array throws.
    return paramValues[0];
  }

  @Override
  public void subscribe (Object identifier, RPTDefaultRecord record) { 
    try {
      // The record identifier is treated as the connection name string. Any failure below is
      // logged and leaves the record partly filled.
      ELTConnectionName connName = new ELTConnectionName((String) record.getIdentifier());
      record.setStringFieldValueAt(connName.getName(), connectionNameIndex);
      ELTConnectionState connState = ELTSystem.getEngineProxy().getConnectionState(GlobalSystem.getUserTicket(),connName);
      record.setNumericFieldValueAt(connState.getState(), connectionStateIndex);
      // The link-active flag becomes 1.0 or 0.0 in the `IsConnected` field.
      if(connState.isLinkActive()){
          record.setNumericFieldValueAt(1.0, isConnectedIndex);
      } else {
        record.setNumericFieldValueAt(0.0, isConnectedIndex);
      }
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(e);
    }
  }
  
  @Override
  public void unsubscribe (Object identifier, RPTDefaultRecord record) {
    // do nothing
  }
  
  @Override
  public boolean updateRecordForEvent (RPTDefaultRecord record, Object event) {
    // `onEvent` forwards only `ELTConnectionStateEvent`s. The connection name field is not touched
    // here; `subscribe` set it, and only state and connection flag are refreshed.
    ELTConnectionStateEvent stateEvent = (ELTConnectionStateEvent) event;
    ELTConnectionState state = stateEvent.getConnectionState();
    
    record.setNumericFieldValueAt(state.getState(), connectionStateIndex);
    if(state.isLinkActive()){
      record.setNumericFieldValueAt(1.0, isConnectedIndex);
  } else {
    record.setNumericFieldValueAt(0.0, isConnectedIndex);
  }
    // Always reports the record as changed.
    return true;
  }

  @Override
  public String[] getRecordFieldNames () {
    return new String[]{
      FIELD_CONNECTION_NAME,
      FIELD_CONNECTION_STATE,
      FIELD_IS_CONNECTED
    };
  }

  @Override
  public int[] getRecordFieldTypes () {
    // One type code per field name, in the same order as `getRecordFieldNames`.
    return new int[]{
      3,
      1,
      1
    };
  }
  
  @Override
  public void onEvent (Object event) {
    // Other event types are dropped without effect.
    if (event instanceof ELTConnectionStateEvent) {
      onEvent(((ELTConnectionStateEvent) event).getConnectionName().getName(), event);
    }
  }

}
