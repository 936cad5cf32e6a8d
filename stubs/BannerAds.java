import java.util.Hashtable;

/**
 * Stand-in for the banner-ad service, which is not part of this program. It keeps the banners it
 * is given and prints each call; it loads no images and uses no network.
 */
public final class BannerAds {

	public static Hashtable banners = new Hashtable();

	public static final void addBanner(String name, int duration) {
		banners.put(name, new Integer(duration));
		System.out.println("BannerAds.addBanner " + name + " " + duration);
	}

	public static final void loadBanner(String name) {
		System.out.println("BannerAds.loadBanner " + name + " "
				+ (banners.containsKey(name) ? "known" : "unknown"));
	}

	public static final void recordEvent(int type, int value, int count) {
		System.out.println("BannerAds.recordEvent " + type + " " + value + " "
				+ count);
	}

}
