// Stand-in for the HyperFeed SDK (hfjsdk.exception.HFSetPasswordException).
package hfjsdk.exception;

public class HFSetPasswordException extends HFException {
	private static final long serialVersionUID = 1L;

	public HFSetPasswordException(String message) {
		super(message);
	}
}
