/*
 * A destination-name builder that can be chained: when given another builder, each of its four
 * methods forwards the call to that builder unchanged. Otherwise names come from the inherited
 * name factory, and the part arrays or lists are returned as given.
 */
package com.zalrizo.appadmin;

import com.zalrizo.jms.JMSDestinationNameBuilder;
import com.zalrizo.jms.JMSDestinationNameFactory;

import java.util.List;

public class ChainTopicBuilder extends JMSDestinationNameBuilder{
  public ChainTopicBuilder(JMSDestinationNameFactory destinationNameFactory_){
    super(destinationNameFactory_);
  }
  public ChainTopicBuilder(JMSDestinationNameBuilder nextBuilder_){
    // The cast selects the superclass constructor that takes a factory and leaves the factory
    // null, so every call relies on nextBuilder_.
    super((JMSDestinationNameFactory)null);
    this.nextBuilder_ = nextBuilder_;
  }
  public String buildDestinationName(Object [] moreNameParts){
    // Example: with A built on B and B built on factory F, A.buildDestinationName(parts) calls B,
    // which returns F.createDestinationName(parts).
    if(null != nextBuilder_){
      return nextBuilder_.buildDestinationName(moreNameParts);
    }
    return destinationNameFactory_.createDestinationName(moreNameParts);
  }

  public Object[] buildDestinationNameArray(Object [] nameParts) {
    if(null != nextBuilder_){
      return nextBuilder_.buildDestinationNameArray(nameParts);
    }
    return nameParts;
  }

  public String buildDestinationName(List nameParts){
    if(null != nextBuilder_){
      return nextBuilder_.buildDestinationName(nameParts);
    }
    return destinationNameFactory_.createDestinationName(nameParts);
  }

  public List buildDestinationNameList(List nameParts){
    if(null != nextBuilder_){
      return nextBuilder_.buildDestinationNameList(nameParts);
    }
    return nameParts;
  }
  /**
   * Stays null when the factory constructor was used.
   */
  JMSDestinationNameBuilder nextBuilder_ = null;
}
