package model;

/**
 * One cell of the backgrounds grid. A local item (bundled asset or downloaded file) is shown and
 * applied from path; a remote one shows its thumbnail url and downloads path when tapped.
 */
public class BackgroundItem {

    public String path;
    public String thumbnail;
    public boolean isLocal;

    public BackgroundItem(String path, String thumbnail) {
        this(path, thumbnail, false);
    }

    public BackgroundItem(String path, String thumbnail, boolean isLocal) {
        this.path = path;
        this.thumbnail = thumbnail;
        this.isLocal = isLocal;
    }
}
