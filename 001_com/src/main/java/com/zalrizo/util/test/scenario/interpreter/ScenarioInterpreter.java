/*
 * Declares an empty class with no fields or methods.
 */
package com.zalrizo.util.test.scenario.interpreter;

public class ScenarioInterpreter {

}
