/*
 * Backs a list view with a list of Entity records handed in by the caller. Count, item and id come
 * straight from that list, and getView inflates the row layout only when no recycled view is
 * offered, caching the row's two text views in a holder kept as the view's tag.
 */
package dallatro.guachinchedetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.dataframework.Entity;

import dallatro.splashscreen.R;

import java.util.List;

/**
 * One row per saved favourite, with its name and address.
 */
public class FavoritesAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Holds the caller's list by reference; it is never copied or changed here.
	 */
	private List<Entity> favorites;

	public FavoritesAdapter(Context context, List<Entity> favorites) {
		mInflater = LayoutInflater.from(context);
		this.favorites = favorites;
	}

	@Override
	public int getCount() {
		return favorites.size();
	}

	@Override
	public Entity getItem(int position) {
		return favorites.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order rather than the entity.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A null convertView means no row to recycle: inflate one and cache its views; otherwise
		// reuse the cached holder and skip findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.activity_view_my_favorites_items, null);
			holder = new ViewHolder();
			holder.textViewName = (TextView) convertView.findViewById(R.id.idFavoriteName);
			holder.textViewAddress = (TextView) convertView.findViewById(R.id.idFavoriteAddress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Entity favorite = getItem(position);
		// Both fields are set on every call, so a recycled row never keeps the previous item's
		// name or address.
		holder.textViewName.setText(favorite.getString("name"));
		holder.textViewAddress.setText(favorite.getString("address"));

		return convertView;
	}

	class ViewHolder {
		TextView textViewName;
		TextView textViewAddress;
	}
}
