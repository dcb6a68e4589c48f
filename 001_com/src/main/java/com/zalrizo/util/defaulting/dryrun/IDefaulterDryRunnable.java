/*
 * Lets a defaulter run in dry-run mode against a given helper, reporting failures as
 * DefaulterException.
 */
package com.zalrizo.util.defaulting.dryrun;

import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterHelper;

public interface IDefaulterDryRunnable
{
	public void runDry(IDefaulterHelper defaulterHelper) throws DefaulterException;
}
