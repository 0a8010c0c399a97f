/*
 * Backs a grid of background choices, where each cell shows a BackgroundItem image loaded with
 * Glide. The overlay frame is shown only for remote items. Cells are recycled through a ViewHolder
 * kept in the view's tag, so inflation and view lookup happen only for new cells.
 */
package velrezo.applock;

import timer.lock.ui.R;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import model.BackgroundItem;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class ImageGridAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<BackgroundItem> items;
    /**
     * Static and reassigned by every constructor, so all adapters share the inflater of the most
     * recently built one.
     */
    private static LayoutInflater inflater = null;
    
    public ImageGridAdapter(Activity activity, ArrayList<BackgroundItem> items, String keywords) {
        this.activity = activity;
        this.items = items;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id belongs to a slot rather than to a particular item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        
        if (convertView == null) {
            vi = inflater.inflate(R.layout.grid_item, null);
            holder = new ViewHolder();
            
            holder.image = (ImageView) vi.findViewById(R.id.image_view);
            holder.frame = (FrameLayout) vi.findViewById(R.id.frame_layout);
            // Cell height is 320/800 of the screen width with integer division, e.g. a
            // 1080-pixel-wide screen gives 1080*320/800 = 432 pixels.
            holder.image.setLayoutParams(new FrameLayout.LayoutParams(
            		FrameLayout.LayoutParams.MATCH_PARENT, AppLockUtils.screenWidth * 320 / 800));
            
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }
        
        BackgroundItem item = (BackgroundItem) getItem(position);
        // Local items load from path, remote ones from their thumbnail url.
        Glide.with(activity).load(item.isLocal ? item.path : item.thumbnail).into(holder.image);
        
        holder.frame.setVisibility(item.isLocal ? View.GONE : View.VISIBLE);
        return vi;
    }
    
    class ViewHolder {
    	ImageView image;
        FrameLayout frame;
    }
}
