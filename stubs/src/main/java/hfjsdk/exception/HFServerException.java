// Stand-in for the HyperFeed SDK (hfjsdk.exception.HFServerException).
package hfjsdk.exception;

public class HFServerException extends HFException {
	private static final long serialVersionUID = 1L;

	public HFServerException(String message) {
		super(message);
	}
}
