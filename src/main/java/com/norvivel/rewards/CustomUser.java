/*
 * BaseAdapter that renders the offer list from a List<Movie>, one list_row view per item, with
 * thumbnails fetched through the shared Volley image loader.
 */
package com.norvivel.rewards;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

/**
 * List adapter for the offers. Besides title, cost and thumbnail, each row keeps the link,
 * package, network and network id in hidden views, which AppInfo's click handler reads back.
 */
public class CustomUser extends BaseAdapter {
	private Activity activity;
	private LayoutInflater inflater;
	private List<Movie> movieItems;
	/**
	 * Read when the adapter is constructed, so AppController must already have been created by
	 * then.
	 */
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();

	public CustomUser(Activity activity, List<Movie> movieItems) {
		this.activity = activity;
		this.movieItems = movieItems;
	}

	@Override
	public int getCount() {
		return movieItems.size();
	}

	@Override
	public Object getItem(int location) {
		return movieItems.get(location);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when items are added or removed before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (inflater == null)
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Recycled rows are reused as they are; every view is set again below, so no value from
		// the previous item is left behind.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.list_row, null);

		// The list is held by reference, not copied, so changes to it show only after
		// notifyDataSetChanged.
		Movie movie = movieItems.get(position);

		((NetworkImageView) convertView.findViewById(R.id.thumbnail)).setImageUrl(movie.getThumbnailUrl(), imageLoader);
		((TextView) convertView.findViewById(R.id.title)).setText(movie.getTitle());
		((TextView) convertView.findViewById(R.id.rating)).setText(movie.getRating());
		((TextView) convertView.findViewById(R.id.donloadLink)).setText(movie.getLink());
		((TextView) convertView.findViewById(R.id.donloadPackage)).setText(movie.getPackage());
		((TextView) convertView.findViewById(R.id.network)).setText(movie.getNetwork());
		((TextView) convertView.findViewById(R.id.networkId)).setText(movie.getNetworkId());

		return convertView;
	}
}
