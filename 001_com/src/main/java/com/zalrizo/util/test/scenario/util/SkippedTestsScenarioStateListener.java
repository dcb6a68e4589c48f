/*
 * Reports test scenario files that never started by writing their paths to a file. At
 * initialization it collects every file that matches testsPattern under the base path, minus the
 * matches of each ignored pattern, and each scenario that starts is removed from that set. A count
 * of running scenarios triggers the write, one path per line, whenever it drops to zero and some
 * paths remain.
 */
package com.zalrizo.util.test.scenario.util;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.test.scenario.ScenarioStateListenerAdapter;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class SkippedTestsScenarioStateListener 
	implements ScenarioStateListenerAdapter, InitializingBean 
{
	private URI baseUri_;
	private String outputPath_, testsPattern_;
	/**
	 * afterPropertiesSet iterates over this array directly, so it must be set first.
	 */
	private String[] ignoredTests_;
	private Set<String> skippedTests_;
	/**
	 * The count of scenarios started but not yet finished; the output may be written each time it
	 * returns to zero.
	 */
	private int runningScenarios_ = 0;
	
	public SkippedTestsScenarioStateListener() {
		
	}
	
	public void setOutputPath(String path) {
		outputPath_ = path;
	}
	
	public void setBasePath(String path) {
		baseUri_ = new File(path).toURI();
	}
	
	public void setTestsPattern(String pattern) {
		testsPattern_ = pattern;
	}
	
	public void setIgnoredTests(String[] paths) {
		ignoredTests_ = paths;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(new FileSystemResourceLoader());
		// Needs testsPattern_ and baseUri_ to be set beforehand.
		skippedTests_ = findAllFiles(resolver, testsPattern_);
		for(String ignoredTestsPattern : ignoredTests_) {
			skippedTests_.removeAll(findAllFiles(resolver, ignoredTestsPattern));
		}
	}
	
	public Set<String> findAllFiles(PathMatchingResourcePatternResolver resolver, String pattern) throws IOException {
		Resource[] resources = resolver.getResources(baseUri_ + "/" + pattern);
		final Set<String> paths = new LinkedHashSet<>();
		for(Resource resource : resources) {
			// Paths are stored relative to the base so they match the scenario names;
			// LinkedHashSet keeps the order of discovery and drops duplicates.
			paths.add(baseUri_.relativize(resource.getURI()).toString());
		}
		return paths;
	}
	
	@Override
	public void onScenarioStarted(String scenarioName) {
		// A name that is not in the set is ignored by remove.
		skippedTests_.remove(scenarioName);
		runningScenarios_++;
	}

	@Override
	public void onScenarioFinished(String scenarioName) {
		runningScenarios_--;
		// Nothing is written when every test ran.
		if(runningScenarios_ == 0 && !skippedTests_.isEmpty()) {
			try {
				// The text is encoded with the platform default charset; a save failure is only
				// logged.
				ResourceLoader.save(outputPath_, skippedTests_.stream().collect(Collectors.joining("\n")).getBytes());
			}
			catch(ResourceLoaderException ex) {
				GlobalSystem.getLogFacility().error().write(ex);
			}
		}
	}
}
