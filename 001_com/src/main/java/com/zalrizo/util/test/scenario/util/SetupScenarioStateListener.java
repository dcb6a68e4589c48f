/*
 * Runs a shared setup script before the scenarios that name one, and reverts it when a later
 * scenario needs a different setup or none. When a scenario starts, its file is scanned for the
 * first line that begins with "#setup ", and the rest of that line names a setup file resolved
 * against the working directory. If that path differs from the last one applied, the previous
 * context's finally actions run, a fresh context is created, and each parsed setup line is
 * executed as an action bean taken from the Spring context. The setup still applied is also
 * reverted in uninitialize, which is registered once properties are set.
 */
package com.zalrizo.util.test.scenario.util;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IUninitializer;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.test.scenario.BreakScenarioException;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;
import com.zalrizo.util.test.scenario.ScenarioExecutionContext;
import com.zalrizo.util.test.scenario.ScenarioStateListenerAdapter;
import com.zalrizo.util.test.scenario.interpreter.ScenarioActionDefinition;
import com.zalrizo.util.test.scenario.interpreter.ScenarioActionNotDefinedException;
import com.zalrizo.util.test.scenario.interpreter.ScenarioActionParser;
import com.zalrizo.util.test.scenario.interpreter.ScenarioArgumentCalculationException;
import com.zalrizo.util.test.scenario.interpreter.ScenarioNegationException;
import com.zalrizo.util.test.scenario.interpreter.ScenarioParsedLine;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SetupScenarioStateListener 
	implements IUninitializer, ScenarioStateListenerAdapter, InitializingBean,
	           ApplicationContextAware 
{
	/**
	 * The prefix includes the trailing space, so the line "#setup s/a.txt" yields "s/a.txt".
	 */
	private static final String SETUP_PREFIX = "#setup ";
	
	/**
	 * The next three fields are set together by setBasePath; if canonicalization fails, they keep
	 * their previous values.
	 */
	private File baseDir_;
	private URI baseUri_;
	private String basePath_;
	private ApplicationContext applicationContext_;
	/**
	 * Holds the context of the setup that is currently applied, or null when none is; its finally
	 * actions are what revert that setup.
	 */
	private ScenarioExecutionContext executionContext_;
	/**
	 * Holds the applied setup's path relative to the base directory, so consecutive scenarios with
	 * the same setup run it only once.
	 */
	private String previousSetupPath_ = null;
	
	public SetupScenarioStateListener() {
	
	}
	
	public void setBasePath(String path) {
		try {
			// The base is canonicalized so that relativize in onScenarioStarted compares against a
			// resolved directory.
			baseDir_ = new File(path).getCanonicalFile();
			basePath_ = baseDir_.getPath();
			baseUri_ = baseDir_.toURI();
		}
		catch(IOException ex) {
			GlobalSystem.getLogFacility().error().write(ex);
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		applicationContext_ = applicationContext;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Registers with GlobalSystem so that uninitialize can revert the last applied setup.
		GlobalSystem.registerUninitializer(this);
	}

	@Override
	public void onScenarioStarted(String scenarioName) {
		try {
			// The scenario name is resolved against the base path, and only the first "#setup "
			// line counts.
			Optional<String> optionalSetup = Files.readAllLines(Paths.get(basePath_, scenarioName), Charset.defaultCharset()).stream()
				.filter(s -> s.startsWith(SETUP_PREFIX))
				.findFirst()
				.map(s -> s.substring(SETUP_PREFIX.length()));
			if(optionalSetup.isPresent()) {
				File userDir = new File(System.getProperty("user.dir"));
				// The setup reference is resolved against the process working directory, not
				// against the base directory.
				File setupFile = new File(userDir, optionalSetup.get());
				// For example, base /w/tests and setup /w/tests/s/a.txt give "s/a.txt"; a file
				// outside the base keeps its absolute URI, because URI.relativize returns it
				// unchanged.
				String setupPath = baseUri_.relativize(setupFile.toURI()).toString();
				// On the first call previousSetupPath_ is null, so equals is false and the setup
				// runs.
				if(!setupPath.equals(previousSetupPath_)) {
					if(executionContext_ != null) {
						GlobalSystem.getLogFacility().debug().write
							("Reverting result of previous setup from " + previousSetupPath_);
						// The old setup is reverted before the new context exists, so the effects
						// of two setups do not stack.
						executionContext_.performFinallyActions();
					}
					GlobalSystem.getLogFacility().debug().write("Executing setup from " + setupPath);
					// The path and context are recorded before running, so a setup that throws
					// midway is still reverted on the next switch or on uninitialize.
					previousSetupPath_ = setupPath;
					executionContext_ = new ScenarioExecutionContext(applicationContext_, baseDir_, userDir);
					runSetup(setupPath, Files.readAllLines(setupFile.toPath(), Charset.defaultCharset()), executionContext_);
				}
				else {
					GlobalSystem.getLogFacility().debug().write
						("Setup file is " + setupPath + " same as in previous test. Nothing to do");
				}
			}
			else if(executionContext_ != null) {
				// Clearing both fields means that a later scenario with the same setup runs it
				// again.
				GlobalSystem.getLogFacility().debug().write
					("No setup file found. Reverting result of previous setup from " + previousSetupPath_);
				executionContext_.performFinallyActions();
				executionContext_ = null;
				previousSetupPath_ = null;
			}
		}
		catch(Exception ex) {
			// Every failure, including I/O errors on either file, reaches the caller wrapped in a
			// RuntimeException.
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void uninitialize() {
		// Both fields are cleared, so repeated calls do nothing.
		if(executionContext_ != null) {
			GlobalSystem.getLogFacility().debug().write
				("Uninitializing. Reverting result of previous setup from " + previousSetupPath_);
			executionContext_.performFinallyActions();
			executionContext_ = null;
			previousSetupPath_ = null;
		}
	}
	
	private void runSetup(String setupPath, List<String> lines, ScenarioExecutionContext executionContext) throws Exception {
		Thread thread = Thread.currentThread();
		String oldThreadName = thread.getName();
		// The thread carries the setup path as its name while the lines run, and the finally block
		// restores the old name even on an exception.
		thread.setName(setupPath);
		
		ScenarioParsedLine parsedLine;
		ScenarioActionParser parser = new ScenarioActionParser();
		// Every line is counted, including those the parser returns null for, so the logged
		// numbers match the file.
		int lineNumber = 1;
		
		try {
			for(String line : lines) {
				if((parsedLine = parser.parse(line)) != null) {
					executeLine(lineNumber, parsedLine, executionContext);
				}
				lineNumber++;
			}
		}
		catch(BreakScenarioException breakEx) {
			// A BreakScenarioException stops the remaining setup lines and is logged, not
			// rethrown; other exceptions propagate to onScenarioStarted.
			GlobalSystem.getLogFacility().error().write(breakEx);
			return;
		}
		finally {
			thread.setName(oldThreadName);
		}		
	}
	
	private void executeLine(int lineNumber, ScenarioParsedLine parsedLine, 
		ScenarioExecutionContext executionContext
	) throws ScenarioArgumentCalculationException, InvalidActionParameterException, 
		ScenarioActionNotDefinedException, InterruptedException, ScenarioNegationException, ScenarioActionException 
	{
		// A definition is built for each line from the parsed id, the negation flag, the
		// parameters and the fields.
		ScenarioActionDefinition actionDefinition = new ScenarioActionDefinition(
			parsedLine.getActionId(), parsedLine.isNegation(), parsedLine.getParameters(), 
			parsedLine.getFields()
		);
		GlobalSystem.getLogFacility().debug().write("#" + lineNumber + "> " + parsedLine.getLine());
		try {
			performAction(actionDefinition, executionContext);
			actionDefinition.onSuccess();
		}
		catch(ScenarioActionException ex) {
			// An action failure is handed to the definition's onError together with an
			// exception-to-string function instead of being thrown from here.
			actionDefinition.onError(ex, executionContext, UtilityFunctions::exceptionToString);
		}
	}
	
	private void performAction(ScenarioActionDefinition actionDefinition, 
		ScenarioExecutionContext executionContext
	) throws ScenarioActionException, ScenarioActionNotDefinedException, 
		ScenarioArgumentCalculationException, InvalidActionParameterException, InterruptedException 
	{
		try {
			// The action id is the bean name, and the bean must be an IScenarioAction; the context
			// computes parameters and values from the definition before perform is called.
			applicationContext_.getBean(actionDefinition.getActionId(), IScenarioAction.class).perform(
				executionContext.calculateParameters(actionDefinition), 
				executionContext.calculateValues(actionDefinition), 
				executionContext
			);
		}
		catch(BeansException beanEx) {
			// Any BeansException, such as an unknown name or the wrong bean type, is reported as
			// an undefined action.
			throw new ScenarioActionNotDefinedException(actionDefinition, beanEx);
		}
	}
}
