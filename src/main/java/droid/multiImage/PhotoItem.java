/*
 * Holds one grid entry: its path, display name, folder and local flags, and a mutable selected
 * flag that the adapters and their toggles read and write.
 */
package droid.multiImage;

public class PhotoItem {

    public String path;
    public boolean isFolder;
    public boolean isLocal;
    public String name;
    public boolean selected;

    public PhotoItem(String path, boolean isFolder, String name, boolean isLocal) {
        this.path = path;
        this.isFolder = isFolder;
        this.name = name;
        this.isLocal = isLocal;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}
