/*
 * Marks a queue as in trouble when its size exceeds a configured threshold, and builds a detailed
 * report that adds counts of queued objects grouped by class. The threshold is read once at
 * construction, from the diagnostics center's per-queue config or from the default config when
 * there is no center.
 */
package com.zalrizo.util.eventqueue;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.diagnostics.DiagnosableQueueConfig;
import com.zalrizo.util.diagnostics.DiagnosticsCenter;
import com.zalrizo.util.diagnostics.IDiagnosableEx;
import com.zalrizo.util.map.ObjectCounterMap;

import java.util.Collection;

public class FullyDiagnosable<T> extends BaseDiagnosable<T>
    implements IDiagnosableEx
{
    /**
     * If not positive, the trouble state is never entered.
     */
    private int troubleSizeThreshold_;

    /**
     * Takes the trouble size threshold from the diagnostics center's queue config,
     * or from the default config if there is no diagnostics center.
     */
    public FullyDiagnosable()
    {
        DiagnosticsCenter diagnosticsCenter = GlobalSystem.getDiagnosticsCenter();

        // setQueue cannot have been called yet, so getQueueName returns "N/A" here and the
        // per-queue lookup uses that name.
        DiagnosableQueueConfig queueConfig = (diagnosticsCenter != null) ?
                diagnosticsCenter.getQueueConfig(getQueueName()) :
                DiagnosableQueueConfig.getDefalutConfig();

        troubleSizeThreshold_ = queueConfig.getTroubleSizeThreshold();
    }
    
    @Override
    protected boolean isInTroubleState()
    {
        // getQueueSize returns -1 with no queue attached, so an unattached diagnosable is never in
        // trouble; with threshold 500, 501 queued objects is trouble.
        return troubleSizeThreshold_ > 0 && getQueueSize() > troubleSizeThreshold_;
    }

    @Override
    public synchronized String getDetailedMessage()
    {
        // The diagnostic message followed by the count of queued objects per class.
        StringBuilder detailedMessage = new StringBuilder(getDiagnosticMessage(false));

        DiagnosabeQueue<T> diagnosableQueue = getQueue();

        if (diagnosableQueue != null)
        {
            ObjectCounterMap<Class<?>> nameMap = new ObjectCounterMap<Class<?>>();

            // A queue may return null here; then no per-class lines follow the base message.
            Collection<T> objects = diagnosableQueue.getElementsCopy();
            if (objects != null)
            {
                for(T object : objects)
                {
                    nameMap.add(object.getClass());
                }
            }

            ObjectCounterMap.Entry<Class<?>> entry = nameMap.getFirstEntry();
            while (entry != null)
            {
                String name = entry.getKey() == null ? "null" : entry.getKey().getSimpleName();
                detailedMessage.append("\n").append(name).append(" count = ").append(entry.getValue());
                entry = nameMap.getNextEntry();
            }
        }

        return detailedMessage.toString();
    }
}
