/*
 * Binds PhotoItem entries to grid cells holding a name, a thumbnail and a toggle. For an entry
 * that is not a folder, getView queries MediaStore by the entry's name through countImages. That
 * call returns the image count and leaves the newest image's path in the shared coverPath field,
 * which getView then passes to Glide, so the two steps must stay in that order. Folder entries
 * load their own path. Flipping a row's toggle writes the state back to its PhotoItem through
 * CheckListener, which finds the row from the position kept in the button's tag.
 */
package droid.multiImage;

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
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import droid.files.config.AdConfig;

import velrezo.applock.AppLockUtils;

import java.util.List;

@SuppressLint("NewApi")
public class AlbumAdapter extends BaseAdapter {
    
	/**
	 * Every element is cast to PhotoItem in getView and CheckListener.
	 */
	List items;
	LayoutInflater inflater;
    Context context;
    RelativeLayout.LayoutParams layoutParams;
    /**
     * Reassigned on each getView call, so thumbnail and checkBox only refer to the most recently
     * bound row.
     */
    ImageView thumbnail;
    ToggleButton checkBox;
    boolean multiSelect;
	int screenWidth = AdConfig.screenWidth;
	int screenHeight =  AdConfig.screenHeight;
	/**
	 * Written by countImages and read straight after in getView; null for an empty bucket or a
	 * failed query.
	 */
	String coverPath;
	int checkVisibility = View.GONE;
    
    public AlbumAdapter(Context context, List items, boolean multiSelect) 
    {
    	this.items = items;
    	this.multiSelect = multiSelect;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        // Zero or negative AdConfig sizes fall back to 720 by 1280, so the thumbnail sizes below
        // stay positive.
        screenWidth = screenWidth < 1 ? 720 : screenWidth;
        screenHeight = screenHeight < 1 ? 1280 : screenHeight;
        
        // Tablet or landscape scales by height: 1280 gives 150 * 1280 / 1280 = 150 px square.
        // Phones scale by width over 720: a width of 720 gives 120 px, and widths under 490 use
        // the 30/720 factor, so 480 gives 20 px.
        if(TimeNewImageAlbumActivity.isTablet || TimeNewImageAlbumActivity.isLandscape)
        {
        	layoutParams = new RelativeLayout.LayoutParams(screenHeight * 150 / 1280, screenHeight * 150 / 1280);
		}
        else
        {
        	if(screenWidth < 330)
            {
            	layoutParams = new RelativeLayout.LayoutParams(screenWidth * 30 / 720, screenWidth * 30 / 720);
            }
            else if (screenWidth < 490)
    		{
    			layoutParams = new RelativeLayout.LayoutParams(screenWidth * 30 / 720, screenWidth * 30 / 720);
    		}
    		else
    		{
    			layoutParams = new RelativeLayout.LayoutParams(screenWidth * 120 / 720, screenWidth * 120 / 720);
    		}
        }
        // This single LayoutParams object is shared by every thumbnail, so a change to it affects
        // every row.
        layoutParams.setMargins(2, 2, 2, 2);
    }
    
    /**
     * Returns the album's image count and stores the newest image's path in coverPath as a side
     * effect. An empty album, or an exception, returns 0 and leaves coverPath null.
     */
    private int countImages(String albumName) 
    {
        int count = 0;
        coverPath = null;
        try {
            Cursor cursor = context.getContentResolver().query(
            	/* Content URI */ MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
            	/* Projection */ null, 
            	/* Selection */ MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = ?", 
            	/* Selection Args */ new String[] { String.valueOf(albumName) }, 
            	/* Sort Order */ MediaStore.Images.Media.DATE_TAKEN + " DESC");

            if (cursor.getCount() > 0) 
            {
                cursor.moveToFirst();
                // The DATE_TAKEN DESC order puts the latest image in the first row, so no further
                // scan is needed to find the cover.
                coverPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                count = cursor.getCount();               
                cursor.close();
            } else 
            {
                cursor.close();
                count = 0;
            }
        } catch (Exception e) 
        {
           e.printStackTrace();
        }
        return count;
    }
    
	@Override
	public int getCount() 
	{
		return items.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// No holder is cached: each bind looks every child up again and rebinds all of it.
		View view = convertView;
        if (view == null) 
        {
            view = inflater.inflate(2130903130, null);
        }
        
        TextView albumName = (TextView) view.findViewById(2131427468);
        albumName.setTypeface(AppLockUtils.typeface);
        TextView imageCount = (TextView) view.findViewById(2131427471);
        imageCount.setTypeface(AppLockUtils.typeface);
        checkBox = (ToggleButton) view.findViewById(2131427752);
        checkBox.setVisibility(checkVisibility);
        checkBox.setOnCheckedChangeListener(new CheckListener());
        
        String name = ((PhotoItem)items.get(position)).name;
        // Names over 12 characters are cut: "Holiday Pictures" becomes "Holiday Pict..".
        albumName.setText(name.length() > 12 ? name.substring(0, 12) + ".." : name);
        albumName.setTypeface(AppLockUtils.typeface);
       	thumbnail = (ImageView) view.findViewById(2131427793);
        thumbnail.setLayoutParams(layoutParams);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
        if(!(((PhotoItem)items.get(position)).isFolder))
        {
        	albumName.setVisibility(View.VISIBLE);
        	// countImages must run before the Glide load below, since it is what sets coverPath
        	// for this row.
        	imageCount.setText(countImages(((PhotoItem)items.get(position)).name) + " Image(s)");
        	Glide.with(context).load(coverPath)
        	.centerCrop()
        	.placeholder(2130837692).diskCacheStrategy(DiskCacheStrategy.NONE).error(2130837692)
        	.into(thumbnail);
        }
        else
        {
        	// Local folder entries fade in without a placeholder; others show the placeholder
        	// while loading.
        	if(((PhotoItem)items.get(position)).isLocal)
        		Glide.with(context).load(((PhotoItem)items.get(position)).path).centerCrop().error(2130837692).crossFade().into(thumbnail);
        	else
        		Glide.with(context).load(((PhotoItem)items.get(position)).path).centerCrop().placeholder(2130837692).error(2130837692).into(thumbnail);
        }
        // The tag is set before setChecked, so if setChecked fires CheckListener it writes this
        // row's own value into this row's item, not into the item the recycled view showed before.
        checkBox.setTag(position);
        checkBox.setChecked(((PhotoItem)items.get(position)).selected);
        
		return view;
	}
	
	class CheckListener implements CompoundButton.OnCheckedChangeListener 
	{

		@Override
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
		{
			((PhotoItem)items.get((Integer) buttonView.getTag())).setSelected(isChecked);
		}
	}

}
