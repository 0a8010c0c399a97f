/*
 * Supplies grid cells for a list of PhotoItem entries. Each cell has a title cut to nine
 * characters, a square thumbnail sized from AdConfig.screenWidth, and a toggle whose state is
 * written back into the item. Entries whose isFolder is false are shown as albums: getView calls
 * countVideos, which queries the media store for that name and leaves the newest video's path in
 * firstVideoPath for the thumbnail, so the two calls must stay in that order. Other entries load
 * their own path and show the play icon when isLocal is set.
 */
package droid.multiVideo;

import timer.lock.ui.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;

import droid.files.config.AdConfig;

import droid.multiImage.PhotoItem;

import java.util.List;

@SuppressLint("NewApi")
public class VideoAdapter extends BaseAdapter
{
  /**
   * These view fields point at the last cell bound by getView, not at any particular row.
   */
  ImageView thumbnail;
  ImageView playIcon;
  ToggleButton checkBox;
  int checkVisibility = View.GONE;
  List items;
  LayoutInflater inflater;
  Context context;
  String firstVideoPath;
  RelativeLayout.LayoutParams thumbLayoutParams;
  int defaultCount, screenWidth;
  
  
  /**
   * Writes the toggle state into the item whose index is held in the button's tag, so getView must
   * set the tag before it calls setChecked.
   */
  class CheckListener implements CompoundButton.OnCheckedChangeListener {
	  CheckListener() {
	    }

	    @Override
	    public void onCheckedChanged(CompoundButton button, boolean checked) {
	      ((PhotoItem)items.get(((Integer) button.getTag()).intValue())).setSelected(checked);
	    }
	  }


  public VideoAdapter(Context context, List items)
  {
    this.items = items;
    this.inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    this.context = context;
    this.screenWidth = AdConfig.screenWidth;
    this.defaultCount = AdConfig.defaultCount;
    // There are three size bands. Widths below 330 get a cell slightly taller than wide: 320 gives
    // 53 by 55 px, 480 gives 86 by 86, and 1080 gives 225 by 225. This one params object is shared
    // by every thumbnail.
    if (this.screenWidth < 330)
      this.thumbLayoutParams = new RelativeLayout.LayoutParams(screenWidth * 120 / 720, screenWidth * 125 / 720);
    else if (this.screenWidth < 490)
      this.thumbLayoutParams = new RelativeLayout.LayoutParams(screenWidth * 130 / 720, screenWidth * 130 / 720);
    else
      this.thumbLayoutParams = new RelativeLayout.LayoutParams(screenWidth * 150 / 720, screenWidth * 150 / 720);
    this.thumbLayoutParams.setMargins(2, 2, 2, 2);
  }


  // Counts the videos of an album and remembers the path of the newest one.
  private int countVideos(String albumName)
  {
    // A failed query returns defaultCount, and an album with no rows gives 0.
    int count = this.defaultCount;
    this.firstVideoPath = null;
    try
    {
      Cursor cursor = this.context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?", new String[] { albumName }, MediaStore.Images.Media.DATE_TAKEN + " DESC");
      if (cursor.getCount() > 0)
      {
        cursor.moveToFirst();
        // firstVideoPath is cleared above and set only when the album has rows, and getView reads
        // it right after this call.
        this.firstVideoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
        count = cursor.getCount();
        cursor.close();
      }
      else
      {
        cursor.close();
        count = 0;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return count;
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
    if (convertView == null) {
      view = this.inflater.inflate(R.layout.timer_photogriditem, null);
    }
    TextView title = (TextView)view.findViewById(R.id.txtAlbumTitle);
    TextView count =  (TextView)view.findViewById(R.id.txtVideoCount);
    checkBox = (ToggleButton)view.findViewById(R.id.check);
    checkBox.setVisibility(this.checkVisibility);
    // Every bind sets a fresh listener, recycled cells included, before the tag and checked state
    // change below.
    checkBox.setOnCheckedChangeListener(new CheckListener());

    String name = ((PhotoItem)this.items.get(position)).name;
    // Names longer than nine characters are cut, so "Holiday2020" becomes "Holiday20..".
    if (name.length() > 9)
      name = name.substring(0, 9) + "..";
    title.setText(name);
    this.thumbnail = ((ImageView)view.findViewById(R.id.imgThumbnail));
    this.playIcon = ((ImageView)view.findViewById(R.id.video_play));
    thumbnail.setLayoutParams(this.thumbLayoutParams);
    thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
    playIcon.setVisibility(View.GONE);
    if (!((PhotoItem)this.items.get(position)).isFolder) {
      title.setVisibility(View.VISIBLE);
      count.setText(countVideos(((PhotoItem)this.items.get(position)).name) + " Video(s)");
      Glide.with(this.context).load(this.firstVideoPath).placeholder(R.drawable.abc_list_divider_mtrl_alpha).error(R.drawable.abc_list_divider_mtrl_alpha).into(this.thumbnail);
    }
    else
    {
      if (((PhotoItem)this.items.get(position)).isLocal)
        playIcon.setVisibility(View.VISIBLE);
      Glide.with(this.context).load(((PhotoItem)this.items.get(position)).path).placeholder(R.drawable.abc_list_divider_mtrl_alpha).error(R.drawable.abc_list_divider_mtrl_alpha).into(this.thumbnail);
    }
    // The tag is updated before setChecked. If setChecked changes the state of a recycled cell,
    // the listener then writes to this position's item and not to the row the cell showed before.
    this.checkBox.setTag(Integer.valueOf(position));
    this.checkBox.setChecked(((PhotoItem)this.items.get(position)).selected);
    return view;
  }
}
