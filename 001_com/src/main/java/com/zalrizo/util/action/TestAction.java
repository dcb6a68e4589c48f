/*
 * Exercises a reusable action on a four-worker MultiThreadActionManager. Each call to test appends
 * a timestamped entry to the action's data under actionDataLock_ and then calls
 * postToQueueIfNeeded. Performing the action prints that data to standard error. Each run names
 * entity id1 of type VALUE as affected, so the manager's queue never lets two runs of it overlap.
 */
package com.zalrizo.util.action;

import com.zalrizo.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

class TestAction extends AbstractReusableAction<TestAction.TestEnum>
{
    enum TestEnum
    {
        VALUE;
    }

    /**
     * The same array is returned for any entity type asked, so every run locks id1.
     */
    final static Object[] IDS = { "id1" };
    final static Set<TestEnum> TYPES = UtilityFunctions.setOf(TestEnum.VALUE);

    protected TestAction(IActionManager<TestEnum> actionManager)
    {
        super(actionManager);
    }

    @Override
    protected IReusableActionData createActionData()
    {
        return(new ActionData());
    }

    @Override
    protected void performActionImpl(IReusableActionData actionDataForProcessing) throws ActionException
    {
        System.err.println("AD_TEMP >>> perform  " + actionDataForProcessing);
    }

    @Override
    public Object[] getAffectedEntityIds(TestEnum entityType)
    {
        return(IDS);
    }

    @Override
    public Set<TestEnum> getAffectedEntityTypes()
    {
        return(TYPES);
    }

    public void test()
    {
        System.err.println("AD_TEMP >>> test");

        synchronized (actionDataLock_)
        {
            ((ActionData)getActionData()).list_.add("test " + new Date());
        }
        postToQueueIfNeeded();
    }

    public static void main(String[] args) throws Exception
    {
        MultiThreadActionManager<TestEnum> manager = new MultiThreadActionManager<TestEnum>("mngr", 4, TestEnum.class);
        manager.start();

        TestAction ta = new TestAction(manager);

        for (int i = 0; i < 5; i++)
        {
            ta.test();
            // The workers are daemon threads, so they do not keep the JVM alive once the five
            // calls finish and main returns.
            Thread.sleep(1000);
        }
    }

    static class ActionData implements IReusableActionData
    {
        List<String> list_ = new ArrayList<String>();

        @Override
        public void clear()
        {
            list_.clear();
        }

        @Override
        public String toString()
        {
            return(list_.toString());
        }
    }
}
