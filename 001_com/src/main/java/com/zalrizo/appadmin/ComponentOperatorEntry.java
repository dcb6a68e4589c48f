/*
 * Holds, on the AppAdmin side, a registered operator together with its ComponentOperatorData and
 * ping bookkeeping: a failure flag, the time of the last successful ping and a ten-sample moving
 * average of ping duration. toXMLData() persists the description, and adds the adapter class and
 * reference when the operator is an IMiddlewareAdapter.
 */
package com.zalrizo.appadmin;

import com.zalrizo.util.IMiddlewareAdapter;
import com.zalrizo.util.xml.XMLData;

/**
 * Holder for wrapped component operator implementation and it's description.
 *
 */
class ComponentOperatorEntry
{
    public final static String CFG_COMPONENT_OPERATOR_ENTRY = "ComponentOperatorEntry";
    public final static String CFG_REFERENCE = "reference";
    public final static String CFG_ADAPTER_CLASS = "adapterClass";

    /**
     * Creates an entry instance in AppAdmin
     */
    ComponentOperatorEntry( IComponentOperator theOperator , ComponentOperatorData theOperatorData )
    {
      operator = theOperator;
      operatorData = theOperatorData;
      sampleCount = 10;
      pingTimeSamples = new double[sampleCount];
    }

    IComponentOperator getOperator(){return operator;}
    ComponentOperatorData getOperatorData(){return operatorData;}

    /**
     * Creates a persisted presentation of ComponentOperatorEntry instance
     */
    XMLData toXMLData()
    {
      // Starts from an empty ComponentOperatorEntry root and appends the operator data to it.
      return toXMLData( XMLData.valueOf( "<?xml version=\"1.0\"?>\n"
        +"<"+CFG_COMPONENT_OPERATOR_ENTRY+"/>" ) );
    }

    XMLData toXMLData( XMLData d )
    {
      d.addData( operatorData.toXMLData() );
      if(operator instanceof IMiddlewareAdapter)
      {
        IMiddlewareAdapter  a = ( IMiddlewareAdapter )operator;
        d.setAttributeValue( CFG_ADAPTER_CLASS, a.getClass().getName() );
        d.setAttributeValue( CFG_REFERENCE, a.getStringReference() );
      }
      return d;
    }
    
    boolean failedToPing(){return failedToPing;}
    
    PingDataContainer getPingData(){ return pingData; }

    double getAvgLengthOfTimeToPerformPing() {return avgLengthOfTimeToPerformPing;}

    /**
     * Keeps a ring buffer of 10 samples in which a zero slot means empty, so non-positive
     * durations are stored as 1.0. While the buffer fills, the average is incremental: samples 4
     * then 6 give 4, then (4*1+6)/2=5. Once it is full, the oldest sample is swapped out:
     * avg=(avg*10-old+new)/10.
     */
    void setLengthOfTimeToPerformLastPing(double moment)
    {
      if(0.0>= moment) moment=1.0;
      if(0.0 == pingTimeSamples[pingSampleIndex])
      {
        avgLengthOfTimeToPerformPing=(avgLengthOfTimeToPerformPing*pingSampleIndex+moment)/(pingSampleIndex+1);
      }else
      {
        avgLengthOfTimeToPerformPing=((avgLengthOfTimeToPerformPing*sampleCount)-pingTimeSamples[pingSampleIndex]+moment)/(sampleCount);
      }
      pingTimeSamples[pingSampleIndex] = moment;
      pingSampleIndex=(sampleCount-1==pingSampleIndex)? 0:pingSampleIndex+1;
    }
    
    void setFailedToPing() {failedToPing=true;}
    
    void setLastSuccessfulPingMoment(long moment) { lastSuccessfulPingMoment = moment; }
    
    /**
     * True when the interval is positive and has passed since the last successful ping. Because
     * the time starts at Long.MIN_VALUE, a never-pinged entry counts as unpingable whenever the
     * interval is positive.
     */
    boolean isUnpingableTill( long aTimeMoment )
    {
      final long aPingTerminationInterval = pingData.pingTerminationInterval_;
      if( aPingTerminationInterval > 0 && lastSuccessfulPingMoment + aPingTerminationInterval < aTimeMoment )
        {return true;}
      else{return false;}
    }
    
    /**
     * For internal operations over time|counters.
     */ 
    private long lastSuccessfulPingMoment = Long.MIN_VALUE; 

    private boolean failedToPing;
    private IComponentOperator operator;
    private int pingSampleIndex;
    private int sampleCount;
    private double avgLengthOfTimeToPerformPing;
    private double[] pingTimeSamples;
    private ComponentOperatorData operatorData = null;
    private PingDataContainer pingData = new PingDataContainer();
}
