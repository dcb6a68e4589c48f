// Stand-in for the HyperFeed SDK (hfjsdk.exception.HFPasswordException).
package hfjsdk.exception;

public class HFPasswordException extends HFException {
	private static final long serialVersionUID = 1L;

	public HFPasswordException(String message) {
		super(message);
	}
}
