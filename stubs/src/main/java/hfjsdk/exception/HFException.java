// Stand-in for the HyperFeed SDK (hfjsdk.exception.HFException).
package hfjsdk.exception;

public class HFException extends Exception {
	private static final long serialVersionUID = 1L;

	public HFException(String message) {
		super(message);
	}
}
