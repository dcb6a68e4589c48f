package com.zalrizo.report.export;

/**
 * Layout settings used when a report is reformatted onto a grid for exports such as CSV.
 */
public interface IRPTGridExportParameters
{
	public abstract int getCellWidth();

	public abstract int getCellHeight();

	public enum PageOrientation
	{
		PORTRAIT,
		LANDSCAPE
	}

	public abstract PageOrientation getPageOrientation();

	public abstract boolean isCoordinateWarninsEnabled();

	/** @return true if images inside cells of table should be restored to real size */
	public abstract boolean isRestoreImageRealSize();
}
