/*
 * Backs a list of LockItem rows and handles what each row's popup menu offers. getView fills each
 * row with a shortened name, a thumbnail picked by item type, and a checkbox whose state is stored
 * on the LockItem itself. Selection changes come from the checkbox and from taps on the footer,
 * and getSelectedItems and getSelectedPaths read them back. The per-row menu opens share, rename,
 * move, export and change-location flows; export calls back into the hosting activity, which must
 * therefore be a TimeMainActivity. Sharing copies the file into a folder under the app's external
 * data directory on a background task, schedules a cleanup service and then opens a send chooser.
 */
package app.filelist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import adapter.FolderListAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import droid.files.config.AdConfig;

import velrezo.applock.AppLockUtils;
import velrezo.applock.ToastHelper;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import timer.lock.ui.LockItem;
import timer.lock.ui.R;
import timer.lock.ui.TimeClearCacheService;
import timer.lock.ui.TimeMainActivity;
import timer.lock.ui.TimeMoveFileActivity;

@SuppressLint("NewApi")
public class FileListAdapter extends BaseAdapter {
    /**
     * Static, so all adapter instances share it. getView recycles a convertView only after some
     * view has been inflated, and sets this to true after the first inflation.
     */
    public static boolean viewsInitialized = false;
    /**
     * Static and replaced by every constructor call, so all instances inflate rows with the
     * inflater of the most recently constructed adapter.
     */
    private static LayoutInflater inflater = null;
    /**
     * Static row layout used by getView; the constructor reads it once to set narrowNames, so it
     * must be set before an adapter is built.
     */
    public static int layoutId = 2130903135;
    /**
     * The same list object the caller passed in. Every access casts its elements to LockItem, and
     * selection flags are written straight into those elements.
     */
    ArrayList items;
    /**
     * True when layoutId equals the alternative layout. It switches names to a 12-character cut,
     * video and image thumbnails to largeParams, and folder and text icons to their second
     * drawables.
     */
    boolean narrowNames;
    Activity activity;
    /**
     * Square params sized from AdConfig.thumbSize; one instance is shared by every row's
     * thumbnail.
     */
    RelativeLayout.LayoutParams thumbParams;
    RelativeLayout.LayoutParams largeParams;
    /**
     * Used for folder and text icons so the drawable keeps its own size.
     */
    RelativeLayout.LayoutParams wrapParams;

    ArrayList selectedUnused = new ArrayList();

    /**
     * Copied from AdConfig when the adapter is constructed; later changes in AdConfig are not
     * seen.
     */
    int screenWidth = AdConfig.screenWidth;
    int screenHeight = AdConfig.screenHeight;

    /**
     * Applied to each row's checkbox and footer, while the menu button gets the opposite. With the
     * default GONE, rows show the menu button and hide the checkbox.
     */
    int menuVisibility = View.GONE;
	/**
	 * When true, the menu button is hidden on every row whatever menuVisibility says, and no menu
	 * listener is attached.
	 */
	boolean hideMenu;

    public FileListAdapter(Activity act, ArrayList _items, boolean hideMenu) {
		this.hideMenu = hideMenu;
        inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        activity = act;
        items = _items;

        inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (layoutId == 2130903133) {
            narrowNames = true;
        } else {
            narrowNames = false;
        }

        // Thumbnail sizes scale against a 720-pixel reference, using the height in landscape and
        // the width in portrait.
        boolean isLandscape = isLandscape(act.getResources().getConfiguration().orientation);
        if (isLandscape) {

            // Multiplication comes before division, so only the final result is truncated. These
            // are written to static AdConfig fields and seen by other users of them.
            AdConfig.thumbSize = screenHeight * 100 / 720;
            AdConfig.largeThumbSize = screenHeight * 114 / 720;
        } else {
            // A 1080-pixel-wide portrait screen gives thumbSize 1080*100/720 = 150 and
            // largeThumbSize 1080*134/720 = 201.
            AdConfig.thumbSize = screenWidth * 100 / 720;
            AdConfig.largeThumbSize = screenWidth * 134 / 720;
        }

        thumbParams = new RelativeLayout.LayoutParams(AdConfig.thumbSize, AdConfig.thumbSize);
        largeParams = new RelativeLayout.LayoutParams(AdConfig.largeThumbSize, AdConfig.largeThumbSize);
        wrapParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Centering rules are added only in portrait. wrapParams is never centered.
        if (!isLandscape) {
            thumbParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            largeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            thumbParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
    }

    /**
     * The message names the file kind by comparing item.position with the AdConfig icon constants;
     * any type other than video or image is called a text file. SHARE goes to
     * ShareConfirmListener, which checks the size before copying.
     */
    private void showShareDialog(LockItem item) {
        AlertDialog.Builder alert;
        // On Lollipop and later the builder uses the platform material light alert theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            alert = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
        else
            alert = new AlertDialog.Builder(activity);

        alert.setTitle("Confirm");

        String msgTitle = "Share ";

        if (item.position == AdConfig.videoIcon) {
            msgTitle += "Video";
        } else if (item.position == AdConfig.imageIcon) {
            msgTitle += "Picture";
        } else {
            msgTitle += "Text File";
        }

        msgTitle += " outside locker? Locker will close during share.";

        alert.setMessage(msgTitle);
        alert.setPositiveButton("SHARE", new ShareConfirmListener(item));
        alert.setNegativeButton("CANCEL", new CancelListener());
        alert.create().show();
    }

    /**
     * Only ORIENTATION_LANDSCAPE gives true; every other value, including unknown ones, counts as
     * portrait.
     */
    private boolean isLandscape(int orientation) {
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                return true;
            case Configuration.ORIENTATION_PORTRAIT:
            case Configuration.ORIENTATION_SQUARE:
            case Configuration.ORIENTATION_UNDEFINED:
            default:
                return false;
        }
    }

    /**
     * Clears only the flags on the items. The checkboxes update after the caller triggers a
     * redraw.
     */
    public void clearSelection() {
        for (LockItem item : (ArrayList<LockItem>) items) {
            item.selected = false;
        }
    }

    /**
     * Takes effect the next time getView binds rows; no redraw is requested here.
     */
    public void setMenuVisibility(int visibility) {
        this.menuVisibility = visibility;
    }

    /**
     * The copy's name is the source file's name, so two sources with the same name write to the
     * same destination path. For example, "/x/clip.mp4" becomes
     * ".../Android/data/<package>/.noMedia/clip.mp4".
     */
    public void shareFile(String src) {
        File file = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + activity.getPackageName() + "/.noMedia");
        // The result of mkdirs is not checked; if the folder is missing, the copy in ShareTask
        // throws and the copied flag stays false.
        if (!file.exists()) {
            file.mkdirs();
        }

        String filePath = file.getAbsolutePath() + "/" + new File(src).getName();

        new ShareTask(src, filePath).execute();

    }


    /**
     * Returns a new list in the same order as items, holding the same LockItem objects.
     */
    public ArrayList getSelectedItems() {
        ArrayList selectedItems = new ArrayList();
        for (LockItem item : (ArrayList<LockItem>) items) {
            if (item.isSelected()) {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    /**
     * id is an index into items; out-of-range values throw from ArrayList.get. No redraw is
     * requested.
     */
    public void setItemSelected(int id) {
        ((LockItem) items.get(id)).setSelected(true);
    }

    /**
     * Collects item.title, the same field that rename, move and share treat as the file path.
     */
    public ArrayList getSelectedPaths() {
        ArrayList paths = new ArrayList();
        for (LockItem item : (ArrayList<LockItem>) items) {
            if (item.isSelected()) {
                paths.add(item.title);
            }
        }
        return paths;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Ids are just positions, so they change when items are inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View item = null;

        // A recycled view already carries a ViewHolder tag with its listeners attached, so only
        // the binding below runs again.
        if (convertView != null && viewsInitialized) {
            item = convertView;
            holder = (ViewHolder) item.getTag();

        } else {
            item = inflater.inflate(layoutId, null);
            holder = new ViewHolder();
            viewsInitialized = true;

            // Listeners are attached once per inflated view. They find their row through the view
            // tags set at the end of getView, so a recycled view always acts on the row it
            // currently shows.
            holder.container = (LinearLayout) item.findViewById(R.id.footer);
            holder.container.setOnTouchListener(new TouchSelectListener());

            holder.nameText = (TextView) item.findViewById(R.id.alertTitle);
            holder.nameText.setTypeface(AppLockUtils.typeface);
            holder.checkBox = (ToggleButton) item.findViewById(R.id.checkBox);
            holder.checkBox.setOnCheckedChangeListener(new CheckedChangeListener());
            item.setTag(holder);
        }

        holder.checkBox.setVisibility(menuVisibility);
        holder.container.setVisibility(menuVisibility);

        // The shown name comes from packageName. A 23-character name keeps its first 20 characters
        // plus "..", or its first 12 when narrowNames is true.
        String title = ((LockItem) items.get(position)).packageName;

        if (narrowNames) {
            if (title.length() > 12) {
                title = title.substring(0, 12) + "..";
            }
        } else {
            if (title.length() > 20) {
                title = title.substring(0, 20) + "..";
            }
        }

        holder.nameText.setText(title);
        // These three views are looked up on every bind instead of only once at inflation.
        holder.thumbnail = (ImageView) item.findViewById(R.id.thumbnail);
        holder.typeIcon = (ImageView) item.findViewById(R.id.typeIcon);
        holder.menuButton = (ImageView) item.findViewById(R.id.menu);
        // The menu button is shown exactly when the checkbox and footer are hidden, and the
        // reverse.
        holder.menuButton.setVisibility((menuVisibility == View.GONE) ? View.VISIBLE : View.GONE);
		if (hideMenu) {
			holder.menuButton.setVisibility(View.GONE);
		} else {
        	// A new listener is created on each bind so that it captures the row's current
        	// position.
        	holder.menuButton.setOnClickListener(new MenuClickListener(position));
		}
        // The locked background is set first; the video branch below replaces it with its own
        // background resource.
        if (((LockItem) items.get(position)).locked) {
            ((RelativeLayout) holder.thumbnail.getParent()).setBackgroundResource(2130837590);
        } else {
            ((RelativeLayout) holder.thumbnail.getParent()).setBackgroundResource(0);
        }

        // title holds the file path that Glide loads for video and image rows.
        String path = ((LockItem) items.get(position)).title;

        int type = ((LockItem) items.get(position)).position;

        if (type == AdConfig.videoIcon) {
            if (narrowNames) {
                holder.thumbnail.setLayoutParams(largeParams);
            } else {
                holder.thumbnail.setLayoutParams(thumbParams);
            }
            holder.typeIcon.setVisibility(View.VISIBLE);
            ((RelativeLayout) holder.thumbnail.getParent()).setBackgroundResource(2130837714);
            holder.typeIcon.setImageResource(2130837866);
            // Glide loads a frame for the video path; the same drawable serves as placeholder and
            // error image.
            Glide.with(activity).load(path).centerCrop().crossFade().placeholder(2130837693).error(2130837693).into(holder.thumbnail);
        } else if (type == AdConfig.folderIcon) {
            holder.typeIcon.setVisibility(View.GONE);
            // Folders and text files show a fixed drawable picked by narrowNames, not anything
            // read from the path.
            holder.thumbnail.setLayoutParams(wrapParams);
            if (narrowNames) {
                Glide.with(activity).load("").dontAnimate().placeholder(2130837704).into(holder.thumbnail);
            } else {
                Glide.with(activity).load("").dontAnimate().placeholder(2130837703).into(holder.thumbnail);
            }
        } else if (type == AdConfig.imageIcon) {
            holder.typeIcon.setVisibility(View.GONE);
            if (narrowNames) {
                holder.thumbnail.setLayoutParams(largeParams);
            } else {
                holder.thumbnail.setLayoutParams(thumbParams);
            }
            // DiskCacheStrategy.NONE keeps image thumbnails out of Glide's disk cache, so the file
            // is decoded again when the memory cache misses.
            Glide.with(activity).load(path).placeholder(2130837692).centerCrop().error(2130837692).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.thumbnail);
        } else if (type == AdConfig.textIcon) {
            holder.typeIcon.setVisibility(View.GONE);
            holder.thumbnail.setLayoutParams(wrapParams);
            if (narrowNames) {
                Glide.with(activity).load("").dontAnimate().placeholder(2130837858).into(holder.thumbnail);
            } else {
                Glide.with(activity).load("").dontAnimate().placeholder(2130837857).into(holder.thumbnail);
            }
        }
        // The tags must be set before setChecked, because setChecked fires CheckedChangeListener,
        // which reads the tag. With a stale tag, the state would be written into the previous
        // row's item.
        holder.checkBox.setTag(position);
        holder.container.setTag(position);
        holder.checkBox.setChecked(((LockItem) items.get(position)).selected);

        return item;
    }

    /**
     * Holds the row position captured at bind time and opens the popup menu for that row.
     */
    class MenuClickListener implements View.OnClickListener {
        private final int position;

        MenuClickListener(int position) {
            this.position = position;
        }

        /**
         * Share is offered only for enabled items. Export and change-location receive the
         * position, while share, rename and move receive the LockItem itself.
         */
        private void showMenu(View v, int position) {
            PopupWindow popup = new PopupWindow(activity);
            LockItem item = (LockItem) getItem(position);
            View layout = activity.getLayoutInflater().inflate(2130903127, null);
            if (item.enabled)
                layout.findViewById(R.id.share).setOnClickListener(new ShareClickListener(popup, item));
            else
                layout.findViewById(R.id.share).setVisibility(View.GONE);
            layout.findViewById(R.id.rename).setOnClickListener(new RenameClickListener(popup, item));
            layout.findViewById(R.id.moveTo).setOnClickListener(new MoveClickListener(popup, item));
            layout.findViewById(R.id.export).setOnClickListener(new ExportClickListener(popup, position));
            layout.findViewById(R.id.changeLocation).setOnClickListener(new LocationClickListener(popup, position));
            popup.setContentView(layout);
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // A background drawable is set together with outside-touchable and focusable so that a
            // touch outside the popup or the back key dismisses it.
            popup.setBackgroundDrawable(new BitmapDrawable());
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);
            // 150 dp is converted to pixels for the current display density.
            popup.setWidth((int) AppLockUtils.dpToPx(150.0F, activity));
            // The popup opens 10 pixels to the right of the anchor and 100 pixels above its lower
            // edge.
            popup.showAsDropDown(v, 10, -100);
        }

        @Override
        public void onClick(View v) {
            showMenu(v, position);
        }

        /**
         * Opens a confirmation dialog. Only its confirm area starts the export, and the no-thanks
         * area just closes the dialog.
         */
        class ExportClickListener implements View.OnClickListener {
            private final PopupWindow popup;
            private final int position;

            ExportClickListener(PopupWindow popup, int position) {
                this.popup = popup;
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                popup.dismiss();
                Dialog dialog = new Dialog(activity, 2131558731);
                View view = activity.getLayoutInflater().inflate(2130903100, null);
                dialog.setContentView(view);
                view.findViewById(R.id.confirmLL).setOnClickListener(new ConfirmExportListener(position, dialog));
                view.findViewById(R.id.no_thanks).setOnClickListener(new DialogDismissListener(dialog));
                dialog.show();
            }

            class DialogDismissListener implements View.OnClickListener {
                private final Dialog dialog;

                DialogDismissListener(Dialog dialog) {
                    this.dialog = dialog;
                }

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            }

            class ConfirmExportListener implements View.OnClickListener {
                private final int position;
                private final Dialog dialog;

                ConfirmExportListener(int position, Dialog dialog) {
                    this.position = position;
                    this.dialog = dialog;
                }

                /**
                 * The cast to TimeMainActivity throws ClassCastException if the adapter was built
                 * with any other activity. The dialog is closed after exportItem returns.
                 */
                @Override
                public void onClick(View v) {
                    ((TimeMainActivity) activity).exportItem(position);
                    dialog.dismiss();
                }
            }
        }

        /**
         * The move itself happens in TimeMoveFileActivity. Request code 9510 lets the hosting
         * activity recognize its result, and this adapter changes no item here.
         */
        class MoveClickListener implements View.OnClickListener {
            private final PopupWindow popup;
            private final LockItem item;

            MoveClickListener(PopupWindow popup, LockItem item) {
                this.popup = popup;
                this.item = item;
            }

            @Override
            public void onClick(View v) {
                popup.dismiss();
                Intent i = new Intent(activity, TimeMoveFileActivity.class);
                i.putExtra("filePath", item.title);
                activity.startActivityForResult(i, 9510);
            }
        }

        /**
         * Builds the rename dialog from a shared layout: it shows the rename confirm area, hides
         * the clear area and pre-fills the field.
         */
        class RenameClickListener implements View.OnClickListener {
            private final PopupWindow popup;
            private final LockItem item;

            RenameClickListener(PopupWindow popup, LockItem item) {
                this.popup = popup;
                this.item = item;
            }

            @Override
            public void onClick(View v) {
                popup.dismiss();
                Dialog dialog = new Dialog(activity, 2131558731);
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(2130903099, null);
                TextView title = (TextView) view.findViewById(R.id.alertTitle);
                title.setTypeface(AppLockUtils.typeface);
                title.setText("Rename");
                view.findViewById(R.id.renameConfirm).setVisibility(View.VISIBLE);
                view.findViewById(R.id.clearLL).setVisibility(View.GONE);
                RelativeLayout cancelButton = (RelativeLayout) view.findViewById(R.id.no_thanks);
                EditText editText = (EditText) view.findViewById(R.id.rename_editext);
                String editTextValue;
                if (item.enabled) {
                    editText.setHint("Enter file name");
                    String nameWithExtension = item.packageName;
                    // For enabled items the field shows the name without its extension, and the
                    // confirm listener appends the old extension again. For example, "clip.mp4" is
                    // shown as "clip", and typing "trip" produces "trip.mp4".
                    // A name without a dot is shown whole.
                    editTextValue = nameWithExtension.lastIndexOf(".") < 0 ? nameWithExtension : nameWithExtension.substring(0, nameWithExtension.lastIndexOf("."));
                } else {
                    // For items that are not enabled, the field shows the full name, extension
                    // included.
                    editTextValue = item.packageName;
                }
                editText.setText(editTextValue);
                // Puts the cursor at the end of the text. Any exception is swallowed so that the
                // dialog still opens.
                try {
                    editText.setSelection(editTextValue.length());
                } catch (Exception e) {
                }
                editText.setTypeface(AppLockUtils.typeface);
                view.findViewById(R.id.renameConfirm).setOnClickListener(new RenameConfirmListener(item, editText, dialog));
                cancelButton.setOnClickListener(new RenameCancelListener(dialog));
                dialog.setContentView(view);
                dialog.show();
            }

            class RenameCancelListener implements View.OnClickListener {
                private final Dialog dialog;

                RenameCancelListener(Dialog dialog) {
                    this.dialog = dialog;
                }

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            }

            /**
             * Performs the rename on disk and then updates the item's name and path.
             */
            class RenameConfirmListener implements View.OnClickListener {
                private final LockItem item;
                private final EditText editText;
                private final Dialog dialog;

                RenameConfirmListener(LockItem item, EditText editText, Dialog dialog) {
                    this.item = item;
                    this.editText = editText;
                    this.dialog = dialog;
                }

                @Override
                public void onClick(View button) {
                    // Disabled at once to block repeated taps. Only the empty-name branch enables
                    // it again.
                    button.setClickable(false);
                    File file = new File(item.title);
                    String oldName = file.getName();

                    String newName = editText.getText().toString();
                    if (newName.length() > 0) {
                        String ext = "";
                        // Directories get no extension. A file keeps the text after its last dot,
                        // so "notes.txt" renamed to "draft" becomes "draft.txt", "a.tar.gz" keeps
                        // only ".gz", and a name without a dot gets no extension.
                        if (!file.isDirectory()) {
                            int i = oldName.lastIndexOf(".");
                            if (i >= 0)
                                ext = "." + oldName.substring(i + 1, oldName.length());
                        }
                        // The new file stays in the same parent folder.
                        File newFile = new File(file.getParent() + "/" + newName + ext);
                        if (newFile.exists()) {
                            ToastHelper.showToast(activity, "Name already exists. try another name");
                        } else if (!file.renameTo(newFile)) {
                            // The item keeps its name and path when the rename fails on disk.
                            ToastHelper.showToast(activity, "Could not rename");
                        } else {
                            // Both branches store the new display name and path, close the dialog
                            // and redraw the list.
                            if (item.enabled) {
                                item.packageName = newName + ext;
                                item.title = newFile.getPath();
                                dialog.dismiss();
                                notifyDataSetChanged();
                            } else {
                                file.delete();
                                item.packageName = newName + ext;
                                item.title = newFile.getPath();
                                dialog.dismiss();
                                notifyDataSetChanged();
                            }
                        }
                    } else {
                        ToastHelper.showToast(activity, "Enter Some name first.");
                        button.setClickable(true);
                    }
                }
            }
        }

        /**
         * Lets the user choose the export target folder, then exports the row at the captured
         * position.
         */
        class LocationClickListener implements View.OnClickListener {
            private final PopupWindow popup;
            private final int position;

            LocationClickListener(PopupWindow popup, int position) {
                this.popup = popup;
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                popup.dismiss();

                // The default target is a folder under external storage whose name comes from a
                // string resource; it is created only when first needed.
                if (AdConfig.restorePath == null) {
                    AdConfig.restorePath = Environment.getExternalStorageDirectory() + "/" + activity.getResources().getString(2131492927);
                }

                ArrayList labels = new ArrayList();
                ArrayList paths = new ArrayList();
                labels.add("Timer folder (internal memory)");
                paths.add(AdConfig.restorePath);
                // getExternalFilesDirs returns one entry per storage volume, and index 1 is the
                // first secondary volume. For example,
                // "/storage/ABCD-1234/Android/data/<package>/files/Timer" becomes
                // "/storage/ABCD-1234/Timer" once the app-specific part is removed.
                File[] files = ContextCompat.getExternalFilesDirs(activity, "Timer");
                if (files != null && files.length > 1) {
                    String external_sd = new File(files[1], "").getAbsolutePath();
                    external_sd = external_sd.replace("/Android/data/" + activity.getPackageName() + "/files", "");
                    // An entry that still contains the package name did not match the expected
                    // pattern and is left out of the list.
                    if (!external_sd.contains(activity.getPackageName())) {
                        labels.add("Timer folder (external sdcard)");
                        paths.add(external_sd);
                    }
                }

                Dialog dialog = new Dialog(activity, 2131558731);
                View view = activity.getLayoutInflater().inflate(2130903101, null);
                TextView title = (TextView) view.findViewById(R.id.alertTitle);
                title.setTypeface(AppLockUtils.typeface);
                ListView folders = (ListView) view.findViewById(R.id.folderList);
                folders.setAdapter(new FolderListAdapter(labels, paths, activity));
                // labels and paths are filled in step, so a clicked position in the folder list
                // picks the matching path.
                folders.setOnItemClickListener(new FolderPickListener(dialog, paths, position));
                dialog.setContentView(view);
                dialog.show();
            }

            class FolderPickListener implements AdapterView.OnItemClickListener {
                private final Dialog dialog;
                private final ArrayList paths;
                private final int position;

                FolderPickListener(Dialog dialog, ArrayList paths, int position) {
                    this.dialog = dialog;
                    this.paths = paths;
                    this.position = position;
                }

                @Override
                public void onItemClick(AdapterView parent, View view, int pos, long id) {
                    dialog.dismiss();
                    // pos indexes the same paths list that the FolderListAdapter was built from,
                    // so label and path always line up. The chosen folder is stored and created
                    // before exportItem moves the item into it.
                    AdConfig.restorePath = (String) paths.get(pos);
                    // Falls back to the default folder if the chosen entry is null.
                    if (AdConfig.restorePath == null) {
                        AdConfig.restorePath = Environment.getExternalStorageDirectory() + "/" + activity.getResources().getString(2131492927);
                    }
                    File file = new File(AdConfig.restorePath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    ((TimeMainActivity) activity).exportItem(position);
                }
            }
        }

        /**
         * Closes the popup before the share confirmation dialog appears.
         */
        class ShareClickListener implements View.OnClickListener {
            private final PopupWindow popup;
            private final LockItem item;

            ShareClickListener(PopupWindow popup, LockItem item) {
                this.popup = popup;
                this.item = item;
            }

            @Override
            public void onClick(View v) {
                popup.dismiss();
                showShareDialog(item);
            }
        }
    }

    /**
     * Copies the checkbox state into the row's item. The row comes from the button's tag, and no
     * redraw is requested.
     */
    class CheckedChangeListener implements
            CompoundButton.OnCheckedChangeListener {

        CheckedChangeListener() {
        }

        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            int position = (Integer) buttonView.getTag();
            ((LockItem) items.get(position)).setSelected(isChecked);
        }
    }

    class TouchSelectListener implements View.OnTouchListener {

        TouchSelectListener() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A tap toggles selection on ACTION_UP only. The redraw then calls setChecked, which
            // writes the same value back through CheckedChangeListener.
            if (event.getAction() == MotionEvent.ACTION_UP) {

                int position = (Integer) v.getTag();
                ((LockItem) items.get(position)).setSelected(!((LockItem) items.get(position)).selected);
                notifyDataSetChanged();

            }
            // Returning true consumes every event of the gesture on the footer.
            return true;
        }
    }

    /**
     * Enforces a 200 MB limit before sharing, using whole megabytes from integer division.
     */
    class ShareConfirmListener implements DialogInterface.OnClickListener {
        private final LockItem item;

        ShareConfirmListener(LockItem item) {
            this.item = item;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            long bytes = new File(item.title).length();
            // 250,000,000 bytes / 1,048,576 = 238 MB, which is blocked. Anything under 201 MB
            // rounds down to at most 200 and passes. A missing file has length 0 and passes.
            long mb = bytes / (1024 * 1024);
            if (mb > 200) {
                // Reuses the export confirmation layout with the cancel area hidden, so its
                // confirm area only closes the message.
                Dialog d = new Dialog(activity, 2131558731);
                View layout = activity.getLayoutInflater().inflate(2130903100, null);
                d.setContentView(layout);
                ((TextView) layout.findViewById(R.id.alertTitle)).setText("Size Limit!!!!");
                ((TextView) layout.findViewById(R.id.msg)).setText("sorry, you can not share more than 200 MB of file from locker at a time. \nyou tried to share " + mb + " MB file");
                ((TextView) layout.findViewById(R.id.ok)).setText("OK");
                layout.findViewById(R.id.no_thanks).setVisibility(View.GONE);
                layout.findViewById(R.id.confirmLL).setOnClickListener(new CloseDialogListener(d));
                d.show();
                return;
            }

            shareFile(item.title);
        }

        class CloseDialogListener implements View.OnClickListener {
            private final Dialog dialog;

            CloseDialogListener(Dialog dialog) {
                this.dialog = dialog;
            }

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        }
    }

    /**
     * onPreExecute shows a progress dialog on the UI thread, doInBackground copies the file, and
     * onPostExecute schedules cleanup and sends the share. The copied flag carries the copy result
     * from the background thread to onPostExecute.
     */
    class ShareTask extends AsyncTask<Void, Void, Void> {
        private final String sourcePath;
        private final String destPath;
        ProgressDialog progressDialog;
        boolean copied;

        ShareTask(String sourcePath, String destPath) {
            this.sourcePath = sourcePath;
            this.destPath = destPath;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Commons IO copyFile overwrites an existing destination, so sharing a same-named
                // file again replaces the earlier copy.
                FileUtils.copyFile(new File(sourcePath), new File(destPath));
                copied = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // clear the shared copy again after five minutes
                AlarmManager mgrAlarm = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                // Request code 520 with FLAG_UPDATE_CURRENT gives the same PendingIntent each
                // time, so a new share replaces any pending alarm and moves the cleanup to five
                // minutes after the latest share. The alarm is set even when the copy failed.
                mgrAlarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000, PendingIntent.getService(activity, 520, new Intent(activity, TimeClearCacheService.class), PendingIntent.FLAG_UPDATE_CURRENT));

                progressDialog.dismiss();
                if (!copied) {
                    ToastHelper.showToast(activity, "Could not prepare the file to share");
                    return;
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(destPath.substring(destPath.lastIndexOf(".") + 1).toLowerCase());
                share.setType(type != null ? type : "*/*");
                // The stream is passed as a file URI to the copied file, not to the original.
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(destPath)));
                activity.startActivity(Intent.createChooser(share, "Share image using"));
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                progressDialog = new ProgressDialog(activity);
            else
                progressDialog = new ProgressDialog(activity);
            // Not cancelable, so the user waits until the copy finishes.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("preparing...");
            progressDialog.show();
        }
    }

    /**
     * Closes the share confirmation without doing anything else.
     */
    class CancelListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

        }
    }

    /**
     * Stored as each row view's tag. container, checkBox and nameText are set once at inflation,
     * while the three image views are reassigned on every bind.
     */
    private class ViewHolder {
        LinearLayout container;
        ToggleButton checkBox;
        TextView nameText;
        ImageView thumbnail;
        ImageView menuButton;
        ImageView typeIcon;
    }
}
