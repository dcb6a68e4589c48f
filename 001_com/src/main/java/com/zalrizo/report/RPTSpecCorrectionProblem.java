/*
 * Holds one problem found while correcting a spec as two strings, a description and a solution,
 * both taken from the given objects' toString. Newlines inside each description become spaces, so
 * every description is a single line; the array constructor then joins descriptions with a blank
 * line between them.
 */
package com.zalrizo.report;

/**
 * @see IRPTSpecCorrectionProblem
 */
public class RPTSpecCorrectionProblem implements IRPTSpecCorrectionProblem
{
	//------------------------------------------------------- Private static terms

	private static final char NEWLINE = '\n';
	private static final char SPACE = ' ';

	//----------------------------------------------------------- Protected terms

	protected String description_;
	protected String solution_;

	//---------------------------------------------------------- Public methods

	public RPTSpecCorrectionProblem(Object description, Object solution)
	{
		description_ = (description.toString()).replace(NEWLINE, SPACE);
		solution_ = solution.toString();
	}

	public RPTSpecCorrectionProblem(Object[] descriptions, Object solution)
	{
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < descriptions.length; i++)
		{
			buffer.append(descriptions[i].toString().replace(NEWLINE, SPACE));
			buffer.append(NEWLINE);
			buffer.append(NEWLINE);
		}
		// Each description is followed by two newlines, and trim drops the pair after the last
		// one, so ["a", "b"] gives "a\n\nb"; an empty array gives an empty description.
		description_ = buffer.toString().trim();
		solution_ = solution.toString();
	}

	//---------------------------------- Interface implementation - IRPTSpecCorrectionProblem

	public String getDescription()
	{
		return description_;
	}

	public String getSolution()
	{
		return solution_;
	}


	public void setSolution(String sol){
		this.solution_ = sol;
	}

	public String toString()
	{
		return "[Problem: " + description_ + "/nSolution: " + solution_ + "]";
	}
}
