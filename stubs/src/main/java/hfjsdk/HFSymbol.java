// Stand-in for the HyperFeed SDK (hfjsdk.HFSymbol): a symbol of the feed.
package hfjsdk;

public class HFSymbol {
	private final String name;
	private final int locale;

	public HFSymbol(String name, int locale) {
		this.name = name;
		this.locale = locale;
	}

	@Override
	public String toString() {
		return name + "/" + locale;
	}
}
