/*
 * Backs a grid of video thumbnails in which each cell's toggle marks its PhotoItem as selected.
 * The adapter keeps a running selectedCount, changed by single toggles or set outright by
 * selectAll and deselectAll, and pushes every new value to the SelectionCallback. getSelectedPaths
 * reads the items' own selected flags, so the list it returns comes from the items rather than
 * from the count.
 */
package droid.multiVideo;

import timer.lock.ui.R;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import callback.SelectionCallback;

import com.bumptech.glide.Glide;

import droid.files.config.AdConfig;

import droid.multiImage.PhotoItem;

import java.util.ArrayList;

/**
 * Grid adapter for one album's videos. Each cell's check button selects its video, and every
 * change of the count is reported through SelectionCallback.
 */
public class SelectableVideoAdapter extends BaseAdapter
{
  ArrayList<PhotoItem> items;
  LayoutInflater inflater;
  Activity activity;
  SelectionCallback callback;
  /**
   * Running total kept in step by notifyCountChanged; each toggle adds or subtracts one.
   */
  int selectedCount;
  RelativeLayout.LayoutParams thumbLayoutParams;

  public SelectableVideoAdapter(Activity activity, ArrayList<PhotoItem> items, SelectionCallback callback)
  {
    this.activity = activity;
    this.items = items;
    this.callback = callback;
    this.inflater = activity.getLayoutInflater();
    // Three square cells fill the screen width.
    this.thumbLayoutParams = new RelativeLayout.LayoutParams(AdConfig.screenWidth * 160 / 480, AdConfig.screenWidth * 160 / 480);
  }

  public void notifyCountChanged(int count)
  {
    this.selectedCount = count;
    this.callback.updateSelectionCount(count);
  }

  public void selectAll()
  {
    for (PhotoItem item : this.items)
      item.setSelected(true);
    // Every item ends selected, so the count is the list size; notifyDataSetChanged then redraws
    // all toggles as checked.
    notifyCountChanged(this.items.size());
    notifyDataSetChanged();
  }

  public void deselectAll()
  {
    for (PhotoItem item : this.items)
      item.setSelected(false);
    notifyCountChanged(0);
    notifyDataSetChanged();
  }

  public ArrayList<String> getSelectedPaths()
  {
    ArrayList<String> paths = new ArrayList<String>();
    // Paths come out in list order; the result is empty when nothing is selected.
    for (PhotoItem item : this.items)
      if (item.isSelected())
        paths.add(item.path);
    return paths;
  }

  public int getCount()
  {
    return this.items.size();
  }

  public Object getItem(int position)
  {
    return this.items.get(position);
  }

  public long getItemId(int position)
  {
    return position;
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
    View view = convertView;
    // Only a freshly inflated cell gets its sizing, visible check and play icons and the click
    // listener; recycled cells keep them.
    if (view == null)
    {
      view = this.inflater.inflate(R.layout.timer_photogriditem, null);
      ImageView thumbnail = (ImageView)view.findViewById(R.id.imgThumbnail);
      thumbnail.setLayoutParams(this.thumbLayoutParams);
      thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
      view.findViewById(R.id.check).setVisibility(View.VISIBLE);
      view.findViewById(R.id.video_play).setVisibility(View.VISIBLE);
      view.findViewById(R.id.check).setOnClickListener(new CheckClickListener());
    }
    PhotoItem item = this.items.get(position);
    ((TextView)view.findViewById(R.id.txtAlbumTitle)).setText(item.name);
    Glide.with(this.activity).load(item.path).placeholder(R.drawable.placeholder_video).error(R.drawable.placeholder_video).into((ImageView)view.findViewById(R.id.imgThumbnail));
    ToggleButton checkBox = (ToggleButton)view.findViewById(R.id.check);
    // Recycled cells get their current position, which CheckClickListener reads.
    checkBox.setTag(Integer.valueOf(position));
    // The toggle is set from the item on every bind, so a reused cell does not carry over the
    // previous video's checked state.
    checkBox.setChecked(item.selected);
    return view;
  }

  class CheckClickListener implements View.OnClickListener
  {
    public void onClick(View v)
    {
      PhotoItem item = items.get(((Integer)v.getTag()).intValue());
      item.setSelected(!item.selected);
      // The item flag is flipped first, so the new flag decides the direction: becoming selected
      // adds one, becoming unselected subtracts one.
      notifyCountChanged(item.selected ? selectedCount + 1 : selectedCount - 1);
    }
  }
}
