/*
 * Runs a tree of defaulting rules against a helper that reads and writes field values.
 * applyDefaulting walks the container recursively while holding a lock on it. It collects every
 * failure in one composite exception instead of stopping at the first, then throws the result.
 * Each rule either runs its else rule when its condition fails, or runs its child rules and then
 * its own actions, with break, include and switch actions steering the walk. Includes are tracked
 * on a path so that a rule set including itself is reported as an error.
 */
package com.zalrizo.util.defaulting;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ObjectHolder;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.actions.AbstractDefaulterIncludeAction;
import com.zalrizo.util.defaulting.actions.AbstractDefaulterIncludeAction.IncludeActionLocation;
import com.zalrizo.util.defaulting.actions.DefaulterBreakAction;
import com.zalrizo.util.defaulting.actions.DefaulterSwitchAction;
import com.zalrizo.util.defaulting.actions.IDefaulterAction;
import com.zalrizo.util.defaulting.actions.IDefaulterValidationAction;
import com.zalrizo.util.defaulting.rules.IDefaulterRule;
import com.zalrizo.util.defaulting.rules.IDefaulterRulesContainer;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public class Defaulter implements IDefaulter
{
	private IDefaulterRulesContainer		rules;

	public Defaulter(IDefaulterRulesContainer rules) throws DefaulterException
	{
		setDefaulterRules(rules);
	}

	public void applyDefaulting(IDefaulterHelper helper, boolean includeValidation) throws DefaulterException
	{
		ObjectHolder<DefaulterCompositeException> exceptionHolder = new ObjectHolder<DefaulterCompositeException>();
		
		synchronized (rules)
		{
			// The root starts from None, so with no mode set anywhere debugging stays off.
			DebugMode debugMode = DebugMode.getDebugMode(rules.getDebugMode(), DebugMode.None);
			runRules(rules, includeValidation, helper, exceptionHolder, debugMode, null);
		}

		DefaulterCompositeException exceptions = exceptionHolder.getObject();
		if (exceptions != null)
		{
			int exceptionCount = exceptions.getExceptionCount();
			// With one error it is thrown as is. With several, a validation error takes priority
			// and the full list is only logged; otherwise the composite itself is thrown. Nothing
			// is thrown when no error was recorded.
			if (exceptionCount == 1)
			{
				throw exceptions.getException(0);
			}
			else
			if (exceptionCount > 1)
			{
				DefaulterValidationException validationException = exceptions.getValidationException();
				if (validationException != null)
				{
					GlobalSystem.getLogFacility().error().write("An error occured when applying defaults:");
					GlobalSystem.getLogFacility().error().write(exceptions);
					
					throw validationException;
				}
				else
				{
					throw exceptions;
				}
			}
		}
	}
	
	public void setDefaulterRules(IDefaulterRulesContainer rules) throws DefaulterException
	{
		if (rules != null)
		{
			this.rules	=	rules;
		}
		else
		{
			throw DefaulterException.createConfigurationIsNullError();
		}
	}
	
	public IDefaulterRulesContainer getDefaulterRules()
	{
		return rules;
	}
	
	@Override
	public boolean equals(Object oArg)
	{
		if (oArg == this)
		{
			return true;
		}
		else
		if (oArg instanceof Defaulter)
		{
			Defaulter	defaulter	=	(Defaulter) oArg;
			return rules.equals(defaulter.rules);
		}

		return false;
	}
	
	@Override
	public String toString()
	{
		return getClass().getName() + "\n" + getDefaulterRules();
	}
	
	/**
	 * Returns true when the whole walk must stop, because a break action fired or because the
	 * recorded errors call for stopping; every caller returns at once on true. A container is
	 * skipped when it is null, or when validation is excluded and it holds nothing but validation
	 * actions.
	 */
	private static boolean runRules(IDefaulterRulesContainer container, boolean includeValidation,
									  IDefaulterHelper helper, ObjectHolder<DefaulterCompositeException> exceptionHolder,
									  DebugMode debugMode, IncludePath<AbstractDefaulterIncludeAction.IncludeActionLocation> includePath)
	{
		if (container == null || !(includeValidation || hasNonValidationActions(container)))
		{
			return shouldBreak(exceptionHolder);
		}

		try
		{
			debugMode = DebugMode.getDebugMode(container.getDebugMode(), debugMode);
			// A rule whose condition fails runs only its else rule, if any; a plain container, or
			// a rule whose condition holds, runs its child rules before its own actions.
			if (container instanceof IDefaulterRule &&
				!(((IDefaulterRule) container).shouldPerform(helper, debugMode)))
			{
				IDefaulterRule	rule		=	(IDefaulterRule) container;
				IDefaulterRule	elseRule	=	rule.getElseRule();
				if (elseRule != null)
				{
					if (runRules(elseRule, includeValidation, helper,  exceptionHolder, debugMode, includePath))
					{
						return true;
					}
				}
			}
			else
			{
				for (int i = 0, rulesCount = container.getRuleCount(); i < rulesCount; ++i)
				{
					if (runRules(container.getRuleAt(i), includeValidation, helper,  exceptionHolder, debugMode, includePath))
					{
						return true;
					}
				}
				
				if (container instanceof IDefaulterRule)
				{
					boolean shouldBreak = false;
					IDefaulterRule	rule	=	(IDefaulterRule) container;
	
					for (int i = 0, actionsCount = rule.getActionCount(); i < actionsCount; ++i)
					{
						IDefaulterAction	action		=	rule.getActionAt(i);
						
						// An error from one action is recorded, and the loop goes on to the next
						// action unless the recorded errors demand a stop.
						try
						{
							if (action instanceof DefaulterBreakAction)
							{
								shouldBreak = ((DefaulterBreakAction)action).shouldStop(helper, debugMode);
							}
							else
							if (action instanceof AbstractDefaulterIncludeAction)
							{
								shouldBreak = performInclude((AbstractDefaulterIncludeAction)action, includeValidation, helper, exceptionHolder,
																  debugMode, includePath);
							}
							else
							if (action instanceof DefaulterSwitchAction)
							{
								IDefaulterRulesContainer rules = ((DefaulterSwitchAction)action).getRules(helper, debugMode);
								if (rules != null && rules.getRuleCount() > 0)
								{
									shouldBreak = runRules(rules, includeValidation, helper, exceptionHolder,
														   DebugMode.getDebugMode(rules.getDebugMode(), debugMode), includePath);
								}
							}
							else if (includeValidation || (!(action instanceof IDefaulterValidationAction)))
							{
								// Validation actions run only when includeValidation is set;
								// break, include and switch actions are handled above regardless
								// of it.
								action.perform(helper, debugMode);
							}
						}
						catch (Throwable iae)
						{
							recordError(iae, action, exceptionHolder, container);
						}
						
						if (shouldBreak || shouldBreak(exceptionHolder))
						{
							return true;
						}
					}
				}
			}
		}
		catch (Throwable iae)
		{
			// Failures raised outside the per-action catch, such as while evaluating the rule's
			// condition, are recorded as rule evaluation errors.
			recordError(iae, null, exceptionHolder, container);
		}
		
		return shouldBreak(exceptionHolder);
	}

	private static boolean shouldBreak(ObjectHolder<DefaulterCompositeException> exceptionHolder)
	{
		return exceptionHolder.getObject() != null && exceptionHolder.getObject().shouldBreakExecution();
	}

	private static boolean performInclude(AbstractDefaulterIncludeAction action, boolean includeValidation,
										  IDefaulterHelper helper, ObjectHolder<DefaulterCompositeException> exceptionHolder,
										  DebugMode debugMode, IncludePath<IncludeActionLocation> includePath) throws DefaulterException
	{
		if (includePath == null)
		{
			// The first include in a walk creates the path, which is then passed down so that
			// nested includes share it.
			includePath = new IncludePath<AbstractDefaulterIncludeAction.IncludeActionLocation>();
		}

		AbstractDefaulterIncludeAction.IncludeActionLocation location = action.getLocation();
		
		List<IncludeActionLocation> loop = includePath.appendLevel(location);

		try
		{
			// Example: with the path [A, B], including A again makes appendLevel return [A, B, A],
			// and the error lists those locations. runRules catches this throw and records it like
			// any other action failure.
			if (loop != null)
			{
				// Error - self including loop
				IncludeActionLocation[] loopLocations = loop.toArray(new IncludeActionLocation[loop.size()]);
				
				throw DefaulterException.createSelfIncludeError(location.toString(), " - " +
						UtilityFunctions.objectArrayToString(loopLocations, "\n - ", ""));
			}

			debugMode = DebugMode.getDebugMode(action.getDebugMode(), debugMode);
			
			if (debugMode.isDebug())
			{
				GlobalSystem.getLogFacility().debug().write(action.toString(helper.getFieldsMetaData(), helper), 2,
															debugMode == DebugMode.Dump ? new Exception("dump") : "");
			}

			IDefaulterRulesContainer containedRules	=	action.getContainedRules();
			debugMode = DebugMode.getDebugMode(containedRules != null ? containedRules.getDebugMode() : null, debugMode);
			return runRules(containedRules, includeValidation, helper, exceptionHolder, debugMode, includePath);
		}
		finally
		{
			// Runs even when the loop error is thrown, so the level appended above is always
			// popped and sibling includes see the right path.
			includePath.removeLevel();
		}
	}

	/**
	 * Wraps a non-defaulter failure as an action error when an action is known, or as a rule
	 * evaluation error otherwise. It tags the error with the container's resource when there is
	 * one, then adds it to the composite, which is created on first use.
	 */
	private static void recordError(Throwable ex, IDefaulterAction action, ObjectHolder<DefaulterCompositeException> exceptionHolder, IDefaulterRulesContainer container)
	{
		DefaulterCompositeException composite = exceptionHolder.getObject();
		if (composite == null)
		{
			composite = new DefaulterCompositeException();
			exceptionHolder.setObject(composite);
		}
		
		DefaulterException ime;
		if (ex instanceof DefaulterException)
		{
			ime = (DefaulterException)ex;
		}
		else if (action != null)
		{
			ime = DefaulterException.createActionExecutionError(action.getActionType(), ex);
		}
		else
		{
			ime = DefaulterException.createRuleEvaluationError(ex);
		}
		
		String resource = container.getResource();
		if (resource != null)
		{
			ime.setResource(resource);
		}
		
		composite.addException(ime);
	}
	
	public static class IncludePath<E>
	{
		private ArrayList<E> entries = new ArrayList<E>();
		
		/**
		 * Appends level and, when an equal non-null level is already on the path, returns a view
		 * from its last occurrence to the new end; otherwise it returns null. The level is
		 * appended either way, so each call must be matched by removeLevel.
		 */
		public List<E> appendLevel(E level)
		{
			int pos = entries.lastIndexOf(level);
			entries.add(level);
			
			if (pos >= 0 && level != null)
			{
				return entries.subList(pos, entries.size());
			}
			else
			{
				return null;
			}
		}
		
		public void removeLevel()
		{
			entries.remove(entries.size() - 1);
		}
	}
	
	/**
	 * True if this rule, its else rule or any nested rule has at least one action that is not a
	 * validation action.
	 */
	private static boolean hasNonValidationActions(IDefaulterRulesContainer container)
	{
		boolean hasActions = false;
		
		if (container instanceof IDefaulterRule)
		{
			IDefaulterRule rule = (IDefaulterRule)container;

			for (int i = 0, size = rule.getActionCount(); i < size; ++i)
			{
				if (!(rule.getActionAt(i) instanceof IDefaulterValidationAction))
				{
					hasActions = true;
					break;
				}
			}

			IDefaulterRule elseRule = rule.getElseRule();
			if (!hasActions && elseRule != null && hasNonValidationActions(elseRule))
			{
				hasActions = true;
			}
		}
		
		// Child rules are searched only when neither the rule nor its else rule has such an
		// action, and the first match ends the search.
		if (!hasActions)
		{
			for (int i = 0, size = container.getRuleCount(); i < size; ++i)
			{
				if (hasNonValidationActions(container.getRuleAt(i)))
				{
					return true;
				}
			}
		}
		
		return hasActions;
	}
	
	public void runDry(IDefaulterHelper helper) throws DefaulterException
	{
		// Takes the same lock as applyDefaulting, so a dry run and a real run on the same
		// container do not overlap.
		synchronized (rules) 
		{
			rules.runDry(helper);
		}
	}
}
