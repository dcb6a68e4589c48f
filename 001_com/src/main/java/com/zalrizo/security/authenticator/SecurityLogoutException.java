package com.zalrizo.security.authenticator;

/**
 * This is a class of exceptions which may be thrown during the logout from the
 * system.
 * 
 * 
 */
public class SecurityLogoutException extends com.zalrizo.security.SecurityException {

	/**
	 * Serialization marker.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Error code: unknown error.
	 */
	protected static final String UNKNOWN_ERROR = "UnknownError";

	/**
	 * Error code: authenticator is not accessible.
	 */
	protected static final String NO_ACCESS_TO_AUTHENTICATOR = "NoAccessToAuthenticatorService";

	/**
	 * Constructor.
	 */
	public SecurityLogoutException() {
		// The no-argument form always carries the unknown-error code, so callers that do not
		// supply a code still get a non-null one.
		setErrorCode(UNKNOWN_ERROR);
	}

	/**
	 * Constructor.
	 * 
	 * @param errorCode
	 *            error code.
	 */
	protected SecurityLogoutException(String errorCode) {
		super(errorCode);
	}

	/**
	 * @returns an exception which means that there is no access to
	 *          authenticator service.
	 */
	public static SecurityLogoutException createNoAccessToAuthenticatorService() {
		// Factory used instead of a public constructor so that only the codes defined here can be
		// attached from outside the class hierarchy.
		return new SecurityLogoutException(NO_ACCESS_TO_AUTHENTICATOR);
	}

}
