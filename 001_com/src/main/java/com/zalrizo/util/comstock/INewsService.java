/*
 * Has the same lifecycle as the other services; listeners subscribe and unsubscribe per news
 * source, which is named by a string id.
 */
package com.zalrizo.util.comstock;

public interface INewsService
{
	void initialize() throws ComStockException;

	void reinitialize() throws ComStockException;

	void uninitialize() throws ComStockException;

    abstract void subscribeForSource(String sourceId, NewsListener newsListener);

    abstract void unsubscribeForSource(String sourceId, NewsListener newsListener);
}
