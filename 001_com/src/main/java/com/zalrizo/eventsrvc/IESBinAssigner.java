/*
 * Combines a bin assigner with admin event callbacks, initialized with a broker and a description.
 */
package com.zalrizo.eventsrvc;

import com.zalrizo.util.multibin.IBinAssigner;

public interface IESBinAssigner extends IESAdminEventHandler, IBinAssigner
{
  void initialize( ESEventBroker eb, String description );
  @Override
  void close();
}
