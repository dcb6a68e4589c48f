/*
 * Action meant to be queued over and over while producers keep feeding it data, using two data
 * buffers. Producers fill the spare buffer from getActionData under actionDataLock_ and call
 * postToQueueIfNeeded, which queues the action once until it runs. performAction swaps the
 * buffers, runs performActionImpl on the swapped-out data outside the locks while producers fill
 * the fresh spare, and then clears it.
 */
package com.zalrizo.util.action;

public abstract class AbstractReusableAction<T extends Enum<T>> extends AbstractAction<T, Object>
{
	private IActionManager<T> actionManager;
	private IReusableActionData spareData;
	private IReusableActionData performData;
	protected Object actionDataLock_;
	private boolean postedToQueue;
	
	protected AbstractReusableAction( IActionManager<T> actionManager)
	{
		this.actionManager = actionManager;
		actionDataLock_ = new Object();
		spareData = createActionData();
		performData = createActionData();
	}
	
	public final void performAction() throws ActionException
	{
		synchronized( this)
		{
			synchronized( actionDataLock_)
			{
				// The flag is reset during the swap, so data added after the swap causes a new
				// post.
				postedToQueue = false;
				IReusableActionData tmp = performData;
				performData = spareData;
				spareData = tmp;
			}
		}
		performActionImpl( performData);
		synchronized( actionDataLock_)
		{
			performData.clear();
		}
	}
	
	protected IReusableActionData getActionData()
	{
		return spareData;
	}
	
	protected synchronized void postToQueueIfNeeded()
	{
		if( !postedToQueue)
		{
			postedToQueue = true;
			actionManager.invokeLater( this);
		}
	}
	
	protected abstract void performActionImpl( IReusableActionData actionData) throws ActionException;
	
	protected abstract IReusableActionData createActionData();
	
	interface IReusableActionData
	{
		void clear();
	}
}
