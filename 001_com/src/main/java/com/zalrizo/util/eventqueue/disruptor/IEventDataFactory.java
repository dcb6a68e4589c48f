/*
 * Creates preallocated queue slots and fills a slot from posted data.
 */
package com.zalrizo.util.eventqueue.disruptor;

public interface IEventDataFactory<DataToPost, QueueElement>{
	void copyDataToDisruptor( DataToPost data, QueueElement queueElement, Object dataSource );
	QueueElement newInstance();
}
