package com.zalrizo.report;

/**
 * @see IRPTSpecCorrectionResult
 */
public class RPTSpecCorrectionResult implements IRPTSpecCorrectionResult
{
	//----------------------------------------------------------- Protected terms

	protected IRPTElementSpec spec_;
	/**
	 * May hold whatever array the caller passed, including null or an empty array.
	 */
	protected IRPTSpecCorrectionProblem[] problems_;

	//---------------------------------------------------------- Public methods

	/**
	 * Constructs RPTSpecCorrectionResult with a spec and a set of problems
	 */
	public RPTSpecCorrectionResult(IRPTElementSpec spec, IRPTSpecCorrectionProblem[] problems)
	{
		// Both arguments are stored as given, not copied, so later changes to the array show
		// through getProblems.
		spec_ = spec;
		problems_ = problems;
	}

	//----------------------------------- Interface implementation - IRPTSpecCorrectionResult

	/**
	 * @see IRPTSpecCorrectionResult#getCorrectedSpec()
	 */
	public IRPTElementSpec getCorrectedSpec()
	{
		return spec_;
	}

	/**
	 * @see IRPTSpecCorrectionResult#getProblems()
	 */
	public IRPTSpecCorrectionProblem[] getProblems()
	{
		return problems_;
	}
}
