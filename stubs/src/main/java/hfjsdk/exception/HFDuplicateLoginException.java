// Stand-in for the HyperFeed SDK (hfjsdk.exception.HFDuplicateLoginException).
package hfjsdk.exception;

public class HFDuplicateLoginException extends HFException {
	private static final long serialVersionUID = 1L;

	public HFDuplicateLoginException(String message) {
		super(message);
	}
}
