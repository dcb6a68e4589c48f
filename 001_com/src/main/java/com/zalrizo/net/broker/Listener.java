/*
 * Starts and stops server listeners described by XML configuration. Each Listener owns one server
 * socket and a ListenerThread that serves it with the root servant. While listening it may also
 * own a timer that periodically logs per-link and total traffic from a set of statistics providers
 * shared with that thread. setListening creates the socket, the optional timer and the thread, and
 * tears them down again; the static helpers start or stop a whole collection and undo a partial
 * start.
 */
package com.zalrizo.net.broker;

import com.zalrizo.net.broker.link.stat.IStatisticsProvider;
import com.zalrizo.net.broker.link.stat.LinkMetric;
import com.zalrizo.net.broker.stat.Statistics;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.TimeUnitUtil;
import com.zalrizo.util.log.ILogger;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Листенер управляет стартом и остановом работы нити, которая слушает вход на сервер.
 * Листенер управляет актуальным состоянием объекта <code>ServerSocket</code>, в том числе 
 * закрывает его для останова прослушивания, и планирует периодический вывод статистики связей.
 */
public class Listener
{
    /**
     * Walks the config depth-first: each "Server" child becomes a Listener, each "ServerList"
     * child is searched recursively, and other elements are ignored. setDefaultData gives the
     * child its parent element as defaults before the child is used, and listeners are appended to
     * result in document order.
     */
    static public <C extends Collection<? super Listener>> C prepareListeners(final XMLData cfg, IServant rootServant, C result)
    {
        for (final XMLData child : cfg.getChildElementsAsArrayList())
        {
            final String name = child.getName();
            if ("Server".equals(name))
            {
            	child.setDefaultData(cfg);
                result.add(new Listener(child, rootServant));
                continue;
            }

            if ("ServerList".equals(name))
            {
            	child.setDefaultData(cfg);
                prepareListeners(child, rootServant, result);
                continue;
            }
        }
        return result;
    }

    static public void startListeners(final Collection<? extends Listener> ls) throws IOException
    {
        final Listener[] larr = ls.toArray(EMPTY);
        int i = 0;
        int len = larr.length;
        boolean ok = false;
        try
        {
            // i lives outside the loop so the finally block knows how far startup got.
            for (int cnt = len; i < cnt; ++i)
            {
                larr[i].setListening(true);
            }
            ok = true;
        }
        finally
        {
            // If listener i threw, only listeners 0 to i-1 were started; they are stopped in
            // reverse order and the exception still propagates. For example, a failure at index 2
            // stops 1 and then 0.
            if (!ok) stopListeners0(larr, i - 1);
        }
    }

    static public void stopListeners(final Collection<? extends Listener> ls)
    {
        final Listener[] larr = ls.toArray(EMPTY);
        stopListeners0(larr, larr.length-1);
    }

    /**
     * Stops listeners from index i down to 0. A failure is logged and does not keep the earlier
     * ones from being stopped, and a negative i stops nothing.
     */
    static void stopListeners0(final Listener[] larr, int i)
    {
        for (; i>=0; i--)
        {
            try
            {
                larr[i].setListening(false);
            }
            catch (final Throwable t)
            {
                GlobalSystem.getLogFacility().error().write( t );
            }
        }
    }
    
    public Listener(final XMLData cfg, final IServant rootServant)
    {
        config = cfg;
        servant = rootServant;
    }
    
    //
    // ----------- Common ---
    //

    public boolean isListening()
    {
        // Reads the field once so the null check and isAlive see the same thread.
        final Thread t = thread;
        return t != null
                ? t.isAlive()
                : false;
    }

    /**
     * Synchronized so that a start and a stop cannot interleave; asking for the state already in
     * effect does nothing.
     */
    public synchronized void setListening(boolean f) throws IOException
    {
        if (f)
        {
            if (!isListening())
            {
                serverSocket = SocketFactoryManager.createServerSocket(config);
                timer = new Timer("CommBroker Statistics");
                // Must be assigned before scheduling, because the statistics task takes this
                // field's collection; the same collection is given to the listener thread.
                statisticsProviders = Collections.synchronizedSet(new LinkedHashSet<IStatisticsProvider>());
                // With no Statistics element in the config, the timer is dropped and the thread
                // gets null instead of a provider set.
                if (scheduleStatisticsTasks(timer, serverSocket, config) == 0)
                {
        			statisticsProviders = null;
                    timer.cancel();
                    timer = null;
        		}
                thread = new ListenerThread(serverSocket, config, servant, statisticsProviders);
                thread.start();
            }
        }
        else
        {
            if (isListening())
            {
                final Thread t = thread;

                // The socket is closed before the join, which waits with no timeout for the
                // listener thread to end.
                serverSocket.close();
                serverSocket = null;
                while (true)
                {
                    try
                    {
                        // Interrupts are ignored here; the loop keeps joining until the thread is
                        // gone.
                        t.join();
                        break;
                    }
                    catch (final InterruptedException ex)
                    {
                        // keep waiting for the listener thread to finish
                    }
                }
                thread = null;
                statisticsProviders = null;
                if (timer != null)
                {
                	timer.cancel();
                	timer = null;
                }
            }
        }
    }

    /**
     * Searches the config depth-first for the first "Statistics" element, schedules one
     * StatisticsTask for it on tm and returns 1. Nested "StatisticsList" elements are searched in
     * turn, and the search stops at the first one that scheduled something. It returns 0 if
     * nothing was scheduled, so each listener gets at most one task.
     */
    int scheduleStatisticsTasks(Timer tm, ServerSocket ss, XMLData cfg)
    {
        int result = 0;
        for (final XMLData child : cfg.getChildElementsAsArrayList())
        {
            final String name = child.getName();
            if ("Statistics".equals(name))
            {
            	child.setDefaultData(cfg);
            	// TimeUnitUtil converts the period attribute to milliseconds; Timer rejects a
            	// period that is not positive with IllegalArgumentException.
            	long period = TimeUnitUtil.valueOf(child.getAttributeStringValue("period"), TimeUnit.MILLISECONDS);
            	ILogger logger = GlobalSystem.getLogFacility( child.getAttributeStringValue("logFacilityName", "Statistics")).info();
       			logger.write("scheduling with period <" + child.getAttributeStringValue("period") + "> (i.e. " + period + "ms)");
            	// The task runs once at once and then with a fixed delay of period between runs;
            	// that first run only records a baseline.
            	tm.schedule(new StatisticsTask(logger, ss, statisticsProviders), 0, period);
                return 1;
            }
            if ("StatisticsList".equals(name))
            {
            	child.setDefaultData(cfg);
            	result = scheduleStatisticsTasks(tm, ss, child);
            	if (result != 0) break;
            }
        }
        return result;
    }

    /**
     * Timer task that, for each statistics provider, logs the current cumulative counters, the
     * previous ones, their difference and the per-second rate. A total block for the whole server
     * socket follows.
     */
    static class StatisticsTask extends TimerTask
    {
    	
    	StatisticsTask(ILogger logger, ServerSocket ss,  Collection<IStatisticsProvider> providers)
    	{
        	this.logger = logger;
        	totalName = "TOTAL:" + ss;
        	this.providers = providers;
        	previous = null;
    	}
    	
    	Iterable<IStatisticsProvider> copy(Collection<IStatisticsProvider> sts)
    	{
    		// A synchronized collection has to be locked by hand while it is copied; the loop then
    		// iterates the copy, so providers can be removed during it.
    		synchronized (sts)
    		{
    			return new ArrayList<IStatisticsProvider>(sts);
    		}
    	}
    	
    	long statTime()
    	{
    		return System.nanoTime();
    	}
    	
    	@Override
    	public void run()
    	{
    		// Taken before any work so that intervals cover whole runs, and stored in lastStatTime
    		// even when the run fails.
    		long sto = statTime();
	        try
	        {
	        	// rotated becomes previous for the next run and holds this run's values by
	        	// provider name; a repeated name overwrites the earlier entry.
	        	Map<String, Statistics<LinkMetric>> rotated = new HashMap<String, Statistics<LinkMetric>>();
	            // Both sums start from totals, the counters of providers that have already closed.
	            // total then adds each provider's previous values and totalDiff its current ones.
	            Statistics<LinkMetric> total = totals.copy();
	            Statistics<LinkMetric> totalDiff = totals.copy();
	            // On the first run previous is null, so nothing is printed and only an empty
	            // baseline is stored.
	            if (previous != null)
	            {
		            final double kDuration = 1000000000.0;
	            	// Seconds between run starts, measured with System.nanoTime: 30000000000 ns
	            	// gives 30.000.
	            	double period = (sto - lastStatTime) / kDuration;
	            	logger.write(String.format("====================\n\tDURATION %9.3f sec\n", period));
	            	for (IStatisticsProvider sp : copy(providers))
	        		{
	            		String name = sp.getStatisticsProviderName();
	            		Statistics<LinkMetric> curValues = Statistics.newInstance(LinkMetric.class); 
	            		boolean alive = sp.fillStatistics(curValues);
	            		// A closed provider gets its final loss figures, LOST = ENQU - SENT and
	            		// DROP = RCVD - DEQU; for example, 100 enqueued and 97 sent give 3 lost.
	            		// Its values move into totals and it is dropped from providers, so it is
	            		// reported as closed only this once.
	            		if (! alive)
	            		{
	            			curValues.set(LinkMetric.MESSAGES_LOST, curValues.get(LinkMetric.MESSAGES_ENQU) - curValues.get(LinkMetric.MESSAGES_SENT));
	            			curValues.set(LinkMetric.MESSAGES_DROP, curValues.get(LinkMetric.MESSAGES_RCVD) - curValues.get(LinkMetric.MESSAGES_DEQU));
	            			totals.add(curValues);
		    				providers.remove(sp);
	            		}
	    				totalDiff.add(curValues);
	    				Statistics<LinkMetric> prevValues = previous.get(name);
	    				if (prevValues == null)
	    					prevValues = Statistics.newInstance(LinkMetric.class); 
	    				total.add(prevValues);
	    				printStatistics(name + "\t" + (alive ? "open":"closed"), prevValues, curValues, period);
	    				rotated.put(name, curValues);
	        		}
		    		// Printed with total as previous and totalDiff as current, so the difference
		    		// column is the combined traffic of all reported providers during the period.
		    		printStatistics(totalName, total, totalDiff, period);
                }
	            previous = rotated;
	        }
	        catch (final Throwable t)
	        {
	            GlobalSystem.getLogFacility().error().write(t);
	        }
	        finally
	        {
	        	lastStatTime = sto;
	        }
		}
        void printStatistics(String name, Statistics<LinkMetric> prev, Statistics<LinkMetric> cur, double period)
        {
        	// The text is built only when the logger would write it.
        	if (logger.isEnabled())
        	{
        		StringWriter sw = new StringWriter();
        		PrintWriter pw = new PrintWriter(sw);

        		pw.println(name);
        		printTitle(pw);

        		pw.printf("MESSAGES\n");
        		printMetrics2(pw, prev, cur, period, LinkMetric.MESSAGES_ENQU, LinkMetric.MESSAGES_SENT, LinkMetric.MESSAGES_LOST);
        		printMetrics2(pw, prev, cur, period, LinkMetric.MESSAGES_RCVD, LinkMetric.MESSAGES_DEQU, LinkMetric.MESSAGES_DROP);

        		pw.printf("BYTES\n");
        		printMetrics(pw, prev, cur, period, LinkMetric.BYTES_SENT, LinkMetric.BYTES_DEFL, LinkMetric.BYTES_RCVD, LinkMetric.BYTES_INFL);

        		pw.printf("TIMES\n");
        		printMetrics(pw, prev, cur, period, LinkMetric.TIMES_SENT, LinkMetric.TIMES_DEFL, LinkMetric.TIMES_RCVD, LinkMetric.TIMES_INFL);

        		pw.close();

            	logger.write(sw.toString());
        	}
        }
        void printTitle(PrintWriter pw)
        {
       		pw.printf("\t%10s %20s %20s %20s %20s\n", "", "CURRENT", "PREVIOUS", "DIFFERENCE", "THROUGHPUT");
        }
        void printMetrics2(PrintWriter pw, Statistics<LinkMetric> prev, Statistics<LinkMetric> cur, double period, LinkMetric... metrics)
        {
        	printMetrics(pw, prev, cur, period, metrics);
        	printLine(pw, "", remainder(prev, metrics), remainder(cur, metrics), period);
        }
        /**
         * The first metric minus all others: ENQU 100, SENT 90 and LOST 4 give 6. printMetrics2
         * prints this as an unnamed row after the named ones.
         */
        long remainder(Statistics<LinkMetric> values, LinkMetric... metrics)
        {
        	long result = 0L;
        	int len = metrics.length;
        	if (len > 0)
        	{
        		result += values.get(metrics[0]);
        		for (int i = 1; i < len; ++i)
        			result -= values.get(metrics[i]);
        	}
        	return result;
        }
        void printMetrics(PrintWriter pw, Statistics<LinkMetric> prev, Statistics<LinkMetric> cur, double period, LinkMetric... metrics)
        {
    		for (LinkMetric m : metrics)
			{
            	printLine(pw, m.title(), prev.get(m), cur.get(m), period);
			}
        }
	        
        void printLine(PrintWriter pw, String name,  long pv, long cv, double period)
        {
        	// Rows whose previous and current values are both zero are left out.
        	if ((pv | cv) != 0L)
        	{
            	long diff = cv - pv;
           		// The rate is the difference divided by the period in seconds, so 600 more bytes
           		// over 30 s prints 20.000.
           		pw.printf("\t%10s %20d %20d %20d %20.3f\n", name, cv, pv, diff, diff/period);
        	}
        }
        
        
        final private ILogger logger;
        final private String totalName;
        final private Collection<IStatisticsProvider> providers;
        private Map<String, Statistics<LinkMetric>> previous;
        private long lastStatTime;
        /**
         * Accumulated final counters of providers that have closed since the task started.
         */
        final private Statistics<LinkMetric> totals = Statistics.newInstance(LinkMetric.class); 
    }

    private final static Listener[] EMPTY = new Listener[0];
    private final XMLData config;
    private final IServant servant;

    private ServerSocket serverSocket;
    private ListenerThread thread;
    
    private Timer timer;
    private Collection<IStatisticsProvider> statisticsProviders;
}
