// Stand-in for the HyperFeed SDK (hfjsdk.HFOrderMsgHandler): handler of order messages.
package hfjsdk;

public interface HFOrderMsgHandler {
}
