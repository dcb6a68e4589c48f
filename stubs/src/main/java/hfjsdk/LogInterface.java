// Stand-in for the HyperFeed SDK (hfjsdk.LogInterface): receives the log lines of the controller.
package hfjsdk;

public interface LogInterface {
	void logEntry(int level, String str);

	void logEntry(int level, char[] acc);
}
