/*
 * Shows each PhotoItem's path as a grid thumbnail with a toggle and keeps a running selection
 * count, which it reports through SelectionCallback after every change. Per-item state lives in
 * PhotoItem.selected. selectedCount, allSelected and totalCount are adapter-wide counters:
 * totalCount is refreshed only in getCount, toggleSelectAll and clearSelection rewrite every item
 * and the counters together, and a click on one toggle moves the count by one. getSelectedPaths
 * reads the item flags, not the counters.
 */
package droid.multiImage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import callback.SelectionCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import droid.files.config.AdConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("NewApi")
public class PhotoAdapter extends BaseAdapter
{
	List photos;
	LayoutInflater inflater;
    Context context;
    SelectionCallback selectionListener;
    boolean multiSelect;
    boolean allSelected;
	/**
	 * totalCount is the size last returned by getCount; selectedCount moves by one per click and
	 * is reset by the bulk methods.
	 */
	int totalCount, selectedCount;
	int screenWidth = AdConfig.screenWidth;
	int screenHeight =  AdConfig.screenHeight;
	LinearLayout.LayoutParams layoutParams;
	int checkVisibility = View.GONE;
	
	/**
	 * Takes effect when rows are next bound in getView.
	 */
	public void setCheckVisibility(int checkVisibility) 
	{
		this.checkVisibility = checkVisibility;
	}

	/**
	 * Cached in a recycled cell's tag, so getView skips the findViewById lookups on reuse.
	 */
	private class ViewHolder 
	{
        ImageView imageView;
        ToggleButton checkBox;
        ImageView badgeView;
    }
	
	public PhotoAdapter(Context context, List photos, boolean multiSelect, SelectionCallback selectionListener) 
	{
		this.photos = photos;
		this.selectionListener = selectionListener;
		this.multiSelect = multiSelect;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        if(TimeNewImageAlbumActivity.isTablet || TimeNewImageAlbumActivity.isLandscape)
        {
        	// Tablet or landscape scales by height over 480: a height of 800 gives 300 px square.
        	// Phone widths use 160/480, except widths from 330 to 489, which use 150/480: 480
        	// gives 150 px and 720 gives 240 px.
        	layoutParams = new LinearLayout.LayoutParams(screenHeight * 180 / 480, screenHeight * 180 / 480);
		}
        else
        {
			if(screenWidth < 330)
	        {
	        	layoutParams = new LinearLayout.LayoutParams(screenWidth * 160 / 480, screenWidth * 160 / 480);
	        }
	        else if (screenWidth < 490)
			{
				layoutParams = new LinearLayout.LayoutParams(screenWidth * 150 / 480, screenWidth * 150 / 480);
			}
			else
			{
				layoutParams = new LinearLayout.LayoutParams(screenWidth * 160 / 480, screenWidth * 160 / 480);
			}
        }        
	}
	
	public void toggleSelectAll() 
	{
		allSelected = !allSelected;
		for (Iterator iterator = photos.iterator(); iterator .hasNext();) {
			((PhotoItem) iterator.next()).selected = allSelected;
		}
		// Relies on the totalCount last set by getCount: with 5 photos the first call reports 5,
		// and a second call flips every item back and reports 0.
		selectedCount = allSelected ? totalCount : 0;
		selectionListener.updateSelectionCount(selectedCount);
		notifyDataSetChanged();
	}
	
	public void clearSelection() 
	{
		for (Iterator iterator = photos.iterator(); iterator .hasNext();) {
			((PhotoItem) iterator.next()).selected = false;
		}
		// Resetting allSelected as well makes the next toggleSelectAll select everything instead
		// of clearing.
		allSelected = false;
		selectedCount = 0;
		selectionListener.updateSelectionCount(selectedCount);
		notifyDataSetChanged();
	}

	public ArrayList<String> getSelectedPaths() 
	{
		ArrayList<String> list = new ArrayList<String>();
		for (Iterator iterator = photos.iterator(); iterator.hasNext();) 
		{
			PhotoItem photo = (PhotoItem) iterator.next();
			// Paths come back in list order, and the result is an empty list when nothing is
			// selected.
			if(photo.isSelected())
				list.add(photo.path);
			
		}
		return list;
	}

	@Override
	public int getCount() 
	{
		// Side effect: updates totalCount, which toggleSelectAll and the click listener depend on.
		totalCount = photos.size();
		return totalCount;
	}

	@Override
	public Object getItem(int position) 
	{
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
        if (convertView == null) 
        {
            convertView = inflater.inflate(2130903134, null);
            holder = new ViewHolder();
            holder.checkBox = (ToggleButton) convertView.findViewById(2131427752);
            // A click listener rather than a checked-change listener, so setChecked during binding
            // leaves selectedCount alone.
            holder.checkBox.setOnClickListener(new ItemClickListener());
            holder.imageView = (ImageView) convertView.findViewById(2131427793);
            holder.badgeView = (ImageView) convertView.findViewById(2131427800);
            // The badge is hidden once, when the cell is created, and nothing here shows it again.
            holder.badgeView.setVisibility(View.GONE);
            holder.imageView.setLayoutParams(layoutParams);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            convertView.setTag(holder);
        } 
        else 
        {
        	holder = (ViewHolder) convertView.getTag();
        }
        
        holder.checkBox.setVisibility(checkVisibility);
        Glide.with(context)
        		.load(((PhotoItem)photos.get(position)).path)
        		.centerCrop()
        		.placeholder(2130837692).error(2130837692).diskCacheStrategy(DiskCacheStrategy.NONE)
        		.into(holder.imageView);
       
        // The position tag tells ItemClickListener which item a recycled toggle now stands for.
        holder.checkBox.setTag(position);
        holder.checkBox.setChecked(((PhotoItem)photos.get(position)).selected);
        
		return convertView;
	}
		
	class ItemClickListener implements View.OnClickListener 
	{
		@Override
		public void onClick(View v) 
		{
			int position = (Integer) v.getTag();
			// Flips the item's stored flag instead of reading the button, then moves the count by
			// one: with 3 photos and 2 chosen, a third click gives 3, which equals totalCount and
			// sets allSelected.
			boolean selected = !((PhotoItem)photos.get(position)).selected;
			((PhotoItem)photos.get(position)).setSelected(selected);
			if(selected)
				selectedCount++;
			else
				selectedCount--;
			selectionListener.updateSelectionCount(selectedCount);
			allSelected = selectedCount == totalCount;
		}
	}
}
