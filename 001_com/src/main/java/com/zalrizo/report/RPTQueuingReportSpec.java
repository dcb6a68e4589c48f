/*
 * Holds the report name, passed to the base spec, and a flag choosing whether RPTQueuingReport
 * notifies listeners in the calling thread instead of through its queue.
 */
package com.zalrizo.report;

public class RPTQueuingReportSpec extends RPTAbstractReportSpec
{
    private static final long serialVersionUID = -1169396304066646758L;
    private boolean notificationInCurrentThread;

    public RPTQueuingReportSpec(boolean notificationInCurrentThread,
        String reportName)
    {
        super(reportName);
        this.notificationInCurrentThread = notificationInCurrentThread;
    }

    public boolean isNotificationInCurrentThread()
    {
        return notificationInCurrentThread;
    }

    /**
     * There is nothing to check, so this never throws.
     */
    public void checkStructure() throws RPTElementStructureException
    {
    }
}
