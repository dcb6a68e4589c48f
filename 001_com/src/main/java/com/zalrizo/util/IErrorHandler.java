package com.zalrizo.util;

/**
 * Interface for handling occured errors. Use
 *   'getLogFacility().debug().write(error.getMessage(), error)'
 * to just print error to log.
 *
 * @param <Error> the type of error to be processed (can be any subclass of java.lang.Throwable)
 */
public interface IErrorHandler<Error extends Throwable>
{
	/**
	 * Called when error occurred that needs special handling.
	 *
	 * @param error error to be processed
	 */
	public void onError(Error error);
}
