/*
 * Gathers correction problems in an untyped list in the order they are added. It accepts single
 * problems, arrays or another container's contents, and hands them back as a new array or by
 * position.
 */
package com.zalrizo.report.util.correction;

import com.zalrizo.report.IRPTSpecCorrectionProblem;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A container for collected problems during
 * formula correction.
 */
public class RPTSpecCorrectionProblemContainer
{
	private ArrayList problems = new ArrayList();

	public RPTSpecCorrectionProblemContainer()
	{
		super();
	}

        public RPTSpecCorrectionProblemContainer( IRPTSpecCorrectionProblem[] problems )
        {
           this();
           addAllProblems( problems );
	}

	public void addProblem(IRPTSpecCorrectionProblem problem)
	{
		problems.add(problem);
	}
	
	public void addAllProblems(RPTSpecCorrectionProblemContainer container)
	{
		addAllProblems(container.getAllProblems());
	}
	
	public void addAllProblems(IRPTSpecCorrectionProblem[] somprobs)
	{
		// Duplicates are kept, and a null array throws from Arrays.asList.
		problems.addAll(Arrays.asList(somprobs));
	}
	
	public IRPTSpecCorrectionProblem[] getAllProblems()
	{
		// A new array is built on each call, so changing it does not change the container.
		return (IRPTSpecCorrectionProblem[])problems.toArray(new IRPTSpecCorrectionProblem[0]);
	}
	
	public int getProblemCount()
	{
		return problems.size();
	}
	
	public IRPTSpecCorrectionProblem getProblemAt(int index)
	{
		return (IRPTSpecCorrectionProblem)problems.get(index);
	}
}
