/*
 * A scheduled command that sends its command text, with the current user ticket, to one component
 * operator found by handle through an IAppAdmin, and logs the result. When no IAppAdmin was
 * supplied, as with the five-argument constructor, running it does nothing and yields null.
 */
package com.zalrizo.appadmin;

import com.zalrizo.appadmin.exception.OperatorNotFoundException;
import com.zalrizo.appadmin.schedule.ScheduledCommand;
import com.zalrizo.appadmin.schedule.configprovider.IScheduledCommandConfigProvider;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.Schedule;

public class AppAdminScheduledCommand extends ScheduledCommand {

    public AppAdminScheduledCommand(String taskName, String scheduler,
                                    Schedule schedule, String componentOperatorHandle,
                                    long maxExecutionTime) {
        // Delegates with a null IAppAdmin, so commands created this way are never sent to any
        // operator.
        this(taskName, scheduler, schedule, componentOperatorHandle,
             maxExecutionTime, null);
    }

    public AppAdminScheduledCommand(String taskName, String scheduler,
                                    Schedule schedule, String componentOperatorHandle,
                                    long maxExecutionTime, IAppAdmin appAdmin) {
        super(taskName, scheduler, schedule, maxExecutionTime);
        this.componentOperatorHandle = componentOperatorHandle;
        this.appAdmin = appAdmin;
    }

    public AppAdminScheduledCommand(IScheduledCommandConfigProvider provider,
                                    IAppAdmin appAdmin) {
        // Schedule settings come from the provider through the superclass, and the target handle
        // is read from the same provider.
        super(provider);
        this.componentOperatorHandle = provider.getComponentOperatorHandle();
        this.appAdmin = appAdmin;
    }

    protected String executeCommand(String command) {
        String result = null;

        if (this.appAdmin != null) {
            try {
                // The operator is looked up again on every run, so a component registered after
                // scheduling is still reached.
                result = appAdmin.getComponentOperator(componentOperatorHandle).executeCommand(
                        GlobalSystem.getUserTicket(),
                        command);
                GlobalSystem.getLogFacility().info().write(result);
            } catch (OperatorNotFoundException ex) {
                // A missing operator is logged only at debug level and null is returned, so runs
                // while the component is absent report no error.
                GlobalSystem.getLogFacility().debug().write("Absent component with handle " +
                                                   componentOperatorHandle);
            } catch (Exception ex) {
                // Any other failure is logged as an error and also yields null.
                GlobalSystem.getLogFacility().error().write(ex);
            }
        }
        return result;
    }

    private IAppAdmin appAdmin = null;
    private String componentOperatorHandle = null;
}
