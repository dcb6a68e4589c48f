/*
 * Holds replica report registrations for a domain. It refuses to create reports, stores one fixed
 * placeholder as every report's access info, and fetches each report's spec through a proxy only
 * once, then caches it. Registering records a transaction in the users system report and fires a
 * domain event. Unregistering works one assistant at a time, and a report is fully removed only
 * when no assistant holds it any more. The constructor swaps in a registry subclass that can look
 * up which assistants hold a report, and unregisterReportOnAssistant casts to that subclass, so it
 * relies on that swap having happened. Unused-report checking is switched off.
 */
package com.zalrizo.report.distribution.domain;

import com.zalrizo.report.IRPTReportSpec;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTReportRegistrationException;
import com.zalrizo.report.RPTSecurityException;
import com.zalrizo.report.distribution.RPTAdaptersFactory;
import com.zalrizo.report.distribution.RPTCannotConnectException;
import com.zalrizo.report.distribution.RPTReportProxy;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IMiddlewareAdapter;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.GuardedBy;

public class RPTReplicatedDomainReportManager extends RPTDomainReportManager implements IRPTReplicatedDomainReportManager
{
    /**
     * Every replica report gets this same access info string, and getReport hands it back instead
     * of a real location.
     */
    private static final String DUMMY_ACCESS_INFO =
        "Replica reports dummy access info. They are not for out of process use";
    
    /**
     * Maps a report name to its IRPTReportSpec. It is filled by registerReportImpl, read by
     * getReportSpec, and cleared only when the last assistant holding the report unregisters it.
     */
    private Map reportSpecs;
    
 	public RPTReplicatedDomainReportManager(
		IInwardAdapterConfigProvider inwardConfigProvider,
		IOutwardAdapterConfigProvider outwardConfigProvider,
		IInwardAdapterConfigProvider statusCheckerConfigProvider,
		String domainName,
		String configDir,
		IRPTDomainStatusCheckerConfigProvider unusedReportsCheckerConfigProvider)
		throws RPTCannotConnectException
	{
		super(
			inwardConfigProvider,
			outwardConfigProvider,
			statusCheckerConfigProvider,
			domainName,
			configDir,
			unusedReportsCheckerConfigProvider);
		
		// Replaces the registry so that unregisterReportOnAssistant can ask which assistants a
		// report is on, keeping any registrations already made by the superclass constructor.
		ReplicatedAssistantReportsRegistry replicatedRegistry = new ReplicatedAssistantReportsRegistry();
		replicatedRegistry.assistantNameToReportsListMap_.putAll(
		    assistantReports_.assistantNameToReportsListMap_);
		assistantReports_ = replicatedRegistry;
		
		// The field has no initializer, so a map that registerReportImpl created before this point
		// is not overwritten after super() returns; this check only creates one if none exists
		// yet.
		if (reportSpecs == null)
		{
		    reportSpecs = new HashMap();
		}
	}
    
    /**
     * Uses the factory's replicated-manager variant of the inward adapter, passing this manager so
     * calls coming in through the adapter reach the overrides in this class.
     */
    @Override
    protected IMiddlewareAdapter createInwardAdapter(
        IInwardAdapterConfigProvider adapterConfigProvider)
        throws RPTCannotConnectException
    {
        return RPTAdaptersFactory.
            createInwardReplicatedDomainReportManagerAdapter(
            adapterConfigProvider, this);
    }

    @Override
    protected synchronized void performUnusedReportsCheck(
        IRPTDomainStatusCheckerConfigProvider configProvider)
    {
        // No unused reports check is performed on a replicated domain report manager.
    }
    
    /**
     * Always throws, whatever the arguments: this manager only registers reports that were created
     * elsewhere.
     */
    public String createReport(String reportClassName, String elementsFileName, UserTicket user)
    throws RPTReportCreationException, RPTReportRegistrationException,
    RPTSecurityException
    {
        throw RPTReportCreationException.createReplicatedManagerCannotCreateReports();
    }
    
    /**
     * The caller must hold the per-report lock named in GuardedBy. The placeholder access info is
     * set first, and the spec is fetched only the first time a name is seen. For example, if
     * report A is registered on assistant x and then on y, the proxy is built once, the registry
     * lists A under both x and y, and two REPORT_IS_REGISTERED transactions are recorded.
     */
    @Override
    @GuardedBy("reportSynchronizer_.getSynchObjectForReport(name)")
    protected void registerReportImpl(String reportName, String assistantName,
    String reportDefinitionFileName, UserTicket user)
    throws RPTReportRegistrationException
    {
        reportNameToAccessInfoMap_.put(reportName, DUMMY_ACCESS_INFO);
        if (reportSpecs == null)
        {
            reportSpecs = new HashMap();
        }
        if (!reportSpecs.containsKey(reportName))
        {
            try
            {
                // Both connection and access failures are rethrown as a registration error for
                // this report and manager; the access info is taken out again, and nothing is added
                // to the specs map or the assistant registry.
                RPTReportProxy proxy = new RPTReportProxy(reportName,reportDefinitionFileName, 
                    getName(), REPORT_PROXY_CONFIG);
                IRPTReportSpec spec = (IRPTReportSpec)proxy.getSpec();
                reportSpecs.put(reportName, spec);
            }
            catch (RPTCannotConnectException e)
            {
                reportNameToAccessInfoMap_.remove(reportName);
                throw new RPTReportRegistrationException(reportName, getName(), e);
            }
            catch (RPTAccessException e)
            {
                reportNameToAccessInfoMap_.remove(reportName);
                throw new RPTReportRegistrationException(reportName, getName(), e);
            }
        }

        // This point is reached only after the spec is cached or was already cached, so a failed
        // proxy never leaves a registry entry, a transaction or an event behind.
        assistantReports_.registerReportOnAssistant(reportName, assistantName);
        
        usersSystemReport_.setTransaction(
            new RPTUserTransaction(RPTUserTransaction.REPORT_IS_REGISTERED,
                user, reportName, new Date(), assistantName));

        fireRPTEvent(new RPTDomainEvent(
            RPTDomainEvent.REGISTER_REPORT, reportName));
    }
    

    @Override
    protected void unregisterReportWithNoSecurityCheck(String reportName,
        UserTicket user) throws RPTReportRegistrationException
    {
        GlobalSystem.getLogFacility().warning().write("non implemented unregisterReportWithNoSecurityCheck() was called.");
    }
    
    /**
     * Runs under the same per-report lock as registration. It first removes only the entry for the
     * given assistant, then checks again which assistants still hold the report. If A is on x and
     * y, unregistering on x leaves y and does nothing more; unregistering on y then empties the
     * list, and A's access info, spec and lock object are dropped and an UNREGISTER_REPORT event
     * is fired.
     */
    protected void unregisterReportOnAssistant(String reportName,
        String assistantName, UserTicket user)
        throws RPTReportRegistrationException
    {
        synchronized (reportSynchronizer_.getSynchObjectForReport(reportName))
        {
            String assistantNames[] =((ReplicatedAssistantReportsRegistry)assistantReports_).getAssistantNamesReportIsRegisteredOn(reportName);
            
            for (int i = 0; i < assistantNames.length; i++)
            {
                if (assistantName.equals(assistantNames[i]))
                {   
                    assistantReports_.unregisterReportOnAssistant(reportName,
                        assistantNames[i]); 
                }
            }
            
            String[] names = ((ReplicatedAssistantReportsRegistry)assistantReports_).getAssistantNamesReportIsRegisteredOn(reportName);
            // The check does not depend on whether the loop removed anything, so a report that no
            // assistant holds is fully removed even if the given assistant never had it.
            if (names.length == 0)
            {
                usersSystemReport_.setTransaction(new RPTUserTransaction(
                    RPTUserTransaction.REPORT_IS_UNREGISTERED,
                    user, reportName, new java.util.Date(), assistantName));

                reportNameToAccessInfoMap_.remove(reportName);
                reportSpecs.remove(reportName);
                reportSynchronizer_.unregisterReportSynchObject(reportName);
                fireRPTEvent(new RPTDomainEvent(RPTDomainEvent.UNREGISTER_REPORT, reportName));
            }
        }
    }
    
    
    /**
     * Synchronized on the manager. The assistant and its access info are removed before its
     * reports, and each report goes through unregisterReportOnAssistant, so reports held only by
     * this assistant are removed completely. The first failure stops the loop and is rethrown as
     * an assistant registration error; the remaining reports stay registered, and the event and
     * persistState are skipped.
     */
    @Override
    public synchronized void unregisterAssistant(String assistantName, UserTicket user)
    throws RPTSecurityException,
    RPTAssistantRegistrationException
    {
        // Removes the assistant from the domain manager
        assistantsMap_.remove(assistantName);

        // Removes its access info from the access info map
        assistantNameToAccessInfoMap_.remove(assistantName);

        // Unregisters the reports that were registered on it
        String[] reportNames =assistantReports_.getRegisteredReportsOnAssistant(assistantName);

        if (reportNames != null)
        {
            for (int i = 0; i < reportNames.length; i++)
            {
                try
                {
                    unregisterReportOnAssistant(reportNames[i], assistantName, user);
                }
                catch(RPTReportRegistrationException e)
                {
                    throw RPTAssistantRegistrationException.createCannotUnregisterAssistantException(assistantName,
                        getName());
                }
            }
          }
          
        // The event and the persisted state follow only once every report on the assistant was
        // handled.
        fireRPTEvent(new RPTDomainEvent(RPTDomainEvent.UNREGISTER_ASSISTANT, assistantName));
        persistState();
    }    
    
    
    /**
     * Returns the placeholder for a registered report and null for an unknown name; this body does
     * not use the user ticket.
     */
    @Override
    public String getReport(String name,UserTicket user)
        throws RPTSecurityException
    {
        return reportNameToAccessInfoMap_.get(name);
    }
    
    /**
     * Adds a reverse lookup from a report to its assistants on top of the inherited
     * assistant-to-reports map.
     */
    protected static class ReplicatedAssistantReportsRegistry extends
        AssistantReportsRegistry
    {
        /**
         * Scans every assistant's list, locked on the registry, and collects the assistants whose
         * list contains the report. It returns an empty array, not null, when none do, and it
         * expects every map value to be a List.
         */
        public synchronized String[] getAssistantNamesReportIsRegisteredOn(
            String reportName)
        {
            ArrayList result = new ArrayList(); 
            Set s = assistantNameToReportsListMap_.keySet();
            Iterator it = s.iterator();
            while (it.hasNext())
            {
                String assistantName = (String)it.next();
                List list = (List)assistantNameToReportsListMap_.get(assistantName);
                if (list.contains(reportName)) result.add(assistantName);
            }
            String assistantNames[] = new String[result.size()];
            result.toArray(assistantNames);
            
            return assistantNames;
            }

    }
    
    /**
     * Returns the cached spec, or null if the report is not registered; the user ticket is not
     * used.
     */
    @Override
    public IRPTReportSpec getReportSpec(String reportName, UserTicket user)
    {
        return (IRPTReportSpec)reportSpecs.get(reportName);
    }
}
