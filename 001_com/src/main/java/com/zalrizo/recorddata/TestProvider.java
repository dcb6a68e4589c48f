/*
 * Simulates a provider that, on first subscription of a name, registers a simulated instrument for
 * that record, forces a Create update, then adds child instruments for its first exchanges.
 */
package com.zalrizo.recorddata;

public class TestProvider extends SimulatorProvider
	{
	public TestProvider()
		{

		}

	@Override
  void subscribeNow( IRDRecord doc )
		{
		String name = doc.getName();
		SimulatedInstrument sec = nameToInstrumentMap_.get(name);

		if ( sec == null )
			{
			sec = new SimulatedInstrument(name, doc);
			synchronized( nameToInstrumentMap_ )
				{
				nameToInstrumentMap_.put(name, sec);
				forceUpdate(Instruction.Operation.Create, name);
				}

			String[] sources = sec.getExchanges();
			String instrumentName = null;

			// create some children

			int srcNum = Math.min(maxSources_, sources.length);

			// At most min(maxSources_, sources.length) children are made; with maxSources_ 2 and
			// three exchanges, only two are created.
			for (int i = 0; i < srcNum; i++)
				{
				// A parent named A with exchange X gives the child name A.X.
				instrumentName = name + "." + sources[i];
				// get the record to publish the per-exchange instrument into
				IRDRecord nestedDoc = getRecordFacility().getRecordForPublishing(instrumentName, name);
				sec = nameToInstrumentMap_.get(instrumentName);

				if ( sec == null )
					{
					sec = new SimulatedInstrument(instrumentName, nestedDoc);
					nameToInstrumentMap_.put(instrumentName, sec);
					forceUpdate(Instruction.Operation.Create, instrumentName);
					}				
				}

			}
		}
}
