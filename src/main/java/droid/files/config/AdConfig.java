package droid.files.config;

/**
 * Settings shared by the vault screens: the vault and export folders, the screen size, the
 * thumbnail sizes and the type id each list item carries.
 */
public class AdConfig {
	public static boolean adsEnabled = false;

	/** The vault root, set when the clock opens. */
	public static String privateDir;
	/** The folder the vault list shows. */
	public static String currentPath;
	/** The folder files leave the vault for (unhide and export). */
	public static String restorePath;
	public static String externalDir;

	public static int screenWidth;
	public static int screenHeight;
	public static int thumbSize;
	public static int largeThumbSize;
	public static int defaultCount = 0;

	public static final int folderIcon = 0;
	public static final int imageIcon = 1;
	public static final int videoIcon = 2;
	public static final int textIcon = 3;
}
