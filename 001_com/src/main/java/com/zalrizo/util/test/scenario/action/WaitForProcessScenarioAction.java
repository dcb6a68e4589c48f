/*
 * Waits until an application component is registered and reports ready, then optionally notifies
 * reload listeners for it. The component is named directly, by name or by the deprecated process
 * attribute, or it is found by matching template against the component operator list, where the
 * first match wins. The name search and the readiness wait share one deadline, computed from
 * timeout (default 300000), and both poll every 5 seconds. When notifyListeners is true, each
 * IScenarioProcessReloadListener bean whose process name equals the resolved name gets
 * onProcessReloaded. In that case, applicationContext must be set before perform runs.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.appadmin.IAppAdmin;
import com.zalrizo.appadmin.exception.OperatorNotFoundException;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;
import com.zalrizo.util.xml.XMLAttributesMapper;

import java.util.Collection;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class WaitForProcessScenarioAction implements IScenarioAction, ApplicationContextAware
{
	private ApplicationContext applicationContext;
	
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("UWF_NULL_FIELD")
	public static class Params 
	{
		public String template = null;
		@Deprecated public String process = null;
		public String name = null;
		public boolean notifyListeners = true;
		@XMLAttributesMapper.TimeAttribute
		public long timeout = 300000;
	}
	
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
	{
		this.applicationContext = applicationContext;
	}
	
	@Override
	public void perform(IScenarioActionParameters parameteres,IScenarioActionValues values,IScenarioExecutionContext context) throws ScenarioActionException, InvalidActionParameterException
	{
		Params params = parameteres.map(new Params());
		if(params.name==null) {
			// process fills name only when name is absent; if both are given, name wins.
			params.name = params.process;
		}
		// When name is known, template is ignored, because the search loop runs only while name is
		// null.
		if(params.template==null && params.name==null) throw new InvalidActionParameterException("template/name");
		IAppAdmin admin = GlobalSystem.getAppAdmin();
		try 
		{
			long deadline = System.currentTimeMillis() + params.timeout;

			while(params.name == null)
			{
				// The check comes before each scan and each sleep is a fixed 5 seconds, so the
				// wait can overrun the timeout by up to one sleep. With a timeout of 12000, scans
				// run near 0, 5 and 10 seconds, and the failure is raised near 15.
				if(System.currentTimeMillis()>=deadline) {
					throw new ScenarioActionException("Time is up");
				}
				@SuppressWarnings("deprecation")
				Collection<String> list = java.util.Arrays.asList(admin.getComponentOperatorList());
				for(String opName : list)
				{
					if(UtilityFunctions.isStringLike(opName, params.template))
					{
						params.name = opName;
						break;
					}
				}
				if(params.name == null)
				{
					GlobalSystem.getLogFacility().debug().write("There is no process with handle matching pattern "+params.template+". Waiting 5 seconds");
					Thread.sleep(5000);
				}
			}

			// Readiness uses the same deadline, so time spent searching shortens it. An operator
			// that is not found counts as not ready instead of failing.
			while(!isProcessReady(admin, params.name))
			{
				if(System.currentTimeMillis()>=deadline) {
					throw new ScenarioActionException("Time is up");
				}
				GlobalSystem.getLogFacility().debug().write("Waiting 5 seconds until process "+params.name+" is ready");
				Thread.sleep(5000);
			}
			if(params.notifyListeners)
			{
				for(IScenarioProcessReloadListener listener : applicationContext.getBeansOfType(IScenarioProcessReloadListener.class).values())
				{
					String name = listener.getProcessName();
					// Calling equals on the resolved name, which is non-null here, lets a listener
					// return null without error.
					if(params.name.equals(name))
					{
						listener.onProcessReloaded();
					}
				}
			}
		}
		catch(Exception e) {throw new ScenarioActionException(e);}
	}

	private static boolean isProcessReady(IAppAdmin admin,String name) throws CannotConnectException 
	{
		try {
			return admin.getComponentOperatorData(name).isReady();
		}
		catch(OperatorNotFoundException e) {
			return false;
		}
	}
}
