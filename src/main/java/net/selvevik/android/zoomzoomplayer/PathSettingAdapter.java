/*
 * Lists the saved video folders held in the shared PlaybackStore and forwards additions and
 * removals to it. It keeps no copy of its own: the count and each row are read from the store on
 * every call, so a refresh after a change is enough to show that change. Rows accept taps only
 * while the editable flag is set.
 */
package net.selvevik.android.zoomzoomplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class PathSettingAdapter extends BaseAdapter {

	private Context context = null;
	private boolean editable = false;
	
	public PathSettingAdapter(Context ctx) {
		super();
		this.context = ctx;
	}
	
	public int addPath(String path) {
		int result = PlaybackStore.getInstance(context).addVideoPath(path);
		// 1000: path was added
		if (result == 1000)
			notifyDataSetChanged();
		return result;
	}
	
	public void setEditable(boolean b) {
		this.editable = b;
	}
	
	public boolean isEditable() {
		return this.editable;
	}
	
	public void removePath(String path) {
		PlaybackStore.getInstance(context).removeVideoPath(path);
		// The list is refreshed even when the path was not in the store.
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return PlaybackStore.getInstance(context).getVideoCount();
	}

	@Override
	public Object getItem(int position) {
		return PlaybackStore.getInstance(context).getVideoPath(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, because the store keeps folders in a plain list with no
		// ids of their own.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.row_zpvideopathsetting, null);
		}
		
		TextView tv = (TextView) view.findViewById(R.id.videoPath);
		tv.setText((String) PlaybackStore.getInstance(context).getVideoPath(position));
		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		// The one flag enables or disables every row together, whatever the position.
		return editable;
	}
	
}
