/*
 * Recovery server, set up at construction from the recovery folder in the directory. Each resource
 * found under the object directory plus prefix is taken as a published component reference, and
 * the connections to all of them are attempted in parallel within the setup timeout. Adapters that
 * connect are kept; references whose connection fails are removed from the directory. recover
 * sends a request to every kept adapter in parallel and waits up to the recovery timeout, while
 * isRecoverable only checks that a resource exists.
 */
package com.zalrizo.recovery;

import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.recovery.rmi.RMIRecoveryOutwardAdapter;
import com.zalrizo.rmi.RMIOutwardAdapterConfigProvider;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class RecoveryServer implements IRecoveryServer
{
    /**
     * Filled only by the constructor and then read by recover; a copy-on-write list gives each
     * iteration a stable snapshot.
     */
    private final List<RMIRecoveryOutwardAdapter> outwardAdapters
        = new CopyOnWriteArrayList<RMIRecoveryOutwardAdapter>();
    private final RecoveryServerXMLConfigProvider configProvider;

    RecoveryServer( RecoveryServerXMLConfigProvider configProvider) throws DirectoryException
    {
        this.configProvider = configProvider;

        final String resourceObjectDir = this.configProvider.getResourceObjectDir();
        final String resourceNamePrefix = this.configProvider.getResourceNamePrefix();
        // Example: object directory ".../RMI/" and prefix "Recovery/" give ".../RMI/Recovery/",
        // the folder that components publish their references into.
        final String directoryPath = resourceObjectDir + resourceNamePrefix;
        if (SimpleDirectoryAccess.isFolder(directoryPath))
        {
            // Appending '*' lists every resource in the folder. Each name is then used as a full
            // path, both for directory removal and as the base for the adapter name.
            final String[] names = SimpleDirectoryAccess.findResourceNames(new StringBuilder(directoryPath).append('*').toString());
            if (null != names && 0 < names.length)
            {
                final List<Future<RMIRecoveryOutwardAdapter>> futures
                    = new ArrayList<Future<RMIRecoveryOutwardAdapter>>(names.length);
                // A cached pool gives each resource its own thread, so a slow connect does not
                // delay the others.
                final ExecutorService threadPool = Executors.newCachedThreadPool();
                final long outwardStarTime = System.currentTimeMillis();
                for (final String resourceName : names)
                {
                    futures.add(
                        threadPool.submit(
                            new Callable<RMIRecoveryOutwardAdapter>()
                            {
                                @Override
                                public final RMIRecoveryOutwardAdapter call() throws Exception
                                {
                                    RMIRecoveryOutwardAdapter outwardAdapter = null;
                                    try
                                    {
                                        // Example: ".../RMI/Recovery/P.7" yields the adapter name
                                        // "Recovery/P.7", the same name the component gave its
                                        // inward adapter.
                                        final RMIOutwardAdapterConfigProvider adapterConfigProvider = new RMIOutwardAdapterConfigProvider();
                                        //  Adapter name is resource name with the resource object directory stripped off
                                        final String adapterName = resourceName.substring(resourceObjectDir.length());
                                        adapterConfigProvider.setAdapterName(adapterName);
                                        final RMIRecoveryOutwardAdapter connectedAdapter = new RMIRecoveryOutwardAdapter(adapterConfigProvider);
                                        connectedAdapter.connect();
                                        GlobalSystem.getLogFacility().info().write("Recovery server connected to " + adapterName);
                                        // This is assigned only after connect succeeds, so any
                                        // failure leaves the result null.
                                        outwardAdapter = connectedAdapter;
                                    }
                                    catch (CannotConnectException cex)
                                    {
                                        GlobalSystem.getLogFacility().error().write(cex);
                                    }
                                    catch (Throwable th)
                                    {
                                        GlobalSystem.getLogFacility().error().write(th);
                                    }

                                    //  Remove stale recovery reference
                                    if (null == outwardAdapter)
                                    {
                                        GlobalSystem.getLogFacility().warning().write("Removing stale recovery reference " + resourceName);
                                        try
                                        {
                                            // The existence check avoids removing a reference that
                                            // is already gone, and a directory error only gets
                                            // logged, so the task still returns.
                                            if (SimpleDirectoryAccess.containsResource(resourceName))
                                                SimpleDirectoryAccess.removeResource(resourceName);
                                        }
                                        catch (DirectoryException e)
                                        {
                                            GlobalSystem.getLogFacility().error().write(e);
                                        }
                                    }

                                    // Null marks a resource whose adapter could not be connected.
                                    return outwardAdapter;
                                }
                            }));
                }
                try
                {
                    // shutdown lets the submitted tasks finish but accepts no more;
                    // awaitTermination then waits up to the setup timeout, in seconds.
                    threadPool.shutdown();
                    final long deadline = this.configProvider.getOutwardAdapterSetupTimeout();
                    if (!threadPool.awaitTermination( deadline, TimeUnit.SECONDS))
                    {
                        // shutdownNow interrupts tasks that are still running and returns only the
                        // tasks that never started.
                        final List<Runnable> tasks = threadPool.shutdownNow();

                        GlobalSystem.getLogFacility().warning().write("Recovery server "
                                + this.configProvider.getOutwardAdapterSetupTimeout()
                                + " second timeout while creating outward adapters, "
                                + ((null != tasks && !tasks.isEmpty())
                                    ? (tasks.size() + " tasks still waiting to complete.")
                                    : " all tasks have completed."));
                    }
                }
                catch (InterruptedException ie)
                {
                    // The wait ends early here, and the results that finished so far are still
                    // collected below.
                    GlobalSystem.getLogFacility().warning().write("Recovery server was interrupted while creating outward adapters.");
                }
                // The end time is taken before collection, so the logged duration covers only the
                // connection phase.
                final long outputEndTime = System.currentTimeMillis();
                if (!futures.isEmpty())
                {
                    for (final Future<RMIRecoveryOutwardAdapter> future : futures)
                    {
                        try
                        {
                            // Only finished, uncancelled futures are read, so get never blocks,
                            // and a task still running after the timeout contributes no adapter.
                            if (!future.isCancelled() && future.isDone())
                            {
                                final RMIRecoveryOutwardAdapter outwardAdapter = future.get();
                                // Only connected adapters are kept; a null result is left out.
                                if (null != outwardAdapter)
                                    outwardAdapters.add(outwardAdapter);
                                else
                                    future.cancel(true);
                            }
                        }
                        catch (InterruptedException ie)
                        {
                            GlobalSystem.getLogFacility().warning().write("Recovery server was interrupted while retrieving outward adapters.");
                        }
                        catch (ExecutionException ee)
                        {
                            GlobalSystem.getLogFacility().error().write(ee);
                        }
                    }
                }
                // Example: 2500 ms with 3 of 4 connected logs "2.5 seconds to create 3 out of 4
                // recovery outward adapters."
                GlobalSystem.getLogFacility().warning().write((outputEndTime - outwardStarTime) / 1000.0
                        + " seconds to create " + outwardAdapters.size() + " out of " + futures.size() + " recovery outward adapters.");
            }
            else
            {
                GlobalSystem.getLogFacility().warning().write("Recovery server has no outward adapters to create.");
            }
        }
        else
        {
            GlobalSystem.getLogFacility().warning().write("Recovery directory " + directoryPath + " is not present.");
            // A missing folder is created, and no adapters are made in that case.
            SimpleDirectoryAccess.createFolder(directoryPath);
        }
    }

    @Override
    public void recover( final String systemName)
    {
        // With no connected components, the method logs a warning and returns without making a
        // pool.
        if (this.outwardAdapters.isEmpty())
        {
            GlobalSystem.getLogFacility().warning().write("No recoverable components for system " + systemName);
            return;
        }
        // Each call uses a new pool with one thread per adapter, so the components are recovered
        // concurrently.
        final ExecutorService threadPool = Executors.newCachedThreadPool();
        final long threadStarTime = System.currentTimeMillis();
        int count = 0;
        for (final RMIRecoveryOutwardAdapter outwardAdapter : outwardAdapters)
        {
            ++count;
            // Each task logs and swallows any Throwable, so one failing component does not stop
            // the others.
            threadPool.execute(
                new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        GlobalSystem.getLogFacility().info().write("Initiating recovery of " + systemName
                                + " on " + outwardAdapter.getConfigProvider().getAdapterName());
                        try
                        {
                            outwardAdapter.onRecovery(systemName);
                        }
                        catch (Throwable th)
                        {
                            GlobalSystem.getLogFacility().error().write(th);
                        }
                    }
                });
        }
        int abortedThreads = 0;
        try
        {
            threadPool.shutdown();
            // The recovery timeout, in seconds, bounds how long this call blocks.
            final long deadline = this.configProvider.getSystemRecoveryTimeout();
            if (!threadPool.awaitTermination( deadline, TimeUnit.SECONDS))
            {
                // abortedThreads counts only tasks that never started; tasks interrupted while
                // running are not counted.
                final List<Runnable> abortedTasks = threadPool.shutdownNow();
                if (null != abortedTasks && !abortedTasks.isEmpty())
                    abortedThreads = abortedTasks.size();
                GlobalSystem.getLogFacility().warning().write("Recovery server "
                        + this.configProvider.getSystemRecoveryTimeout()
                        + " second timeout while recovering system " + systemName + ", "
                        + (0.0 < abortedThreads
                            ? (abortedThreads + " tasks still waiting to complete.")
                            : " all tasks have completed."));
            }
        }
        catch (InterruptedException ie)
        {
            GlobalSystem.getLogFacility().warning().write("Recovery server was interrupted while recovering " + count + " ");
        }
        final long threadEndTime = System.currentTimeMillis();
        // Example: 3 adapters with 1 never started logs "... to attempt to recover 2 out of 3 X
        // components" for system X.
        GlobalSystem.getLogFacility().warning().write((threadEndTime - threadStarTime) / 1000.0
                + " seconds to attempt to recover " + (count - abortedThreads) + " out of " + count + " " + systemName + " components");
    }

    @Override
    public boolean isRecoverable( String resourceName)
    {
        try
        {
            // A directory error is logged and reported as not recoverable.
            return SimpleDirectoryAccess.containsResource(resourceName);
        }
        catch (DirectoryException ex)
        {
            GlobalSystem.getLogFacility().error().write(ex);
            return false;
        }
    }
}
