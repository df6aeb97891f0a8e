/*
 * Feeds a list of Comment objects to a list view, one row per comment showing its date, user name
 * and content. getView reuses recycled rows through a ViewHolder stored in the row's tag. It
 * rebinds the texts and the more button on each call and paints rows in alternating colors by
 * position. The more button opens CommentDetailActivity with the comment's fields as intent
 * extras.
 */
package dallatro.comments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import dallatro.splashscreen.R;

import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private ArrayList<Comment> comments;
	
	public CommentAdapter(Context context, ArrayList<Comment> arrayComments) {
		mInflater = LayoutInflater.from(context);
		// The list is held by reference, so getCount and getItem read it as it is at call time.
		comments = arrayComments;
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Comment getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position doubles as the id, so an item's id changes if the list order changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A null convertView means there is no recycled row. Inflating and looking up the four
		// child views happen only then, and the holder kept in the tag spares later findViewById
		// calls.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.activity_view_comments_items, null);

			holder = new ViewHolder();
			holder.textViewDate = (TextView) convertView.findViewById(R.id.idDate);
			holder.textViewUserName = (TextView) convertView.findViewById(R.id.idUserName);
			holder.textViewContent = (TextView) convertView.findViewById(R.id.idCommentContent);
			holder.imageButtonMore = (ImageButton) convertView.findViewById(R.id.moreButton);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final Comment comment = getItem(position);
		holder.textViewDate.setText(comment.getDate());
		holder.textViewUserName.setText(comment.getUserName());
		holder.textViewContent.setText(comment.getContent());
		// The listener is replaced on every bind, so a recycled row's button opens the comment now
		// at this position.
		holder.imageButtonMore.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				final Comment comment = getItem(position);
				Intent intent = new Intent();
				intent.setClass(v.getContext(), CommentDetailActivity.class);
				intent.putExtra("user_name", comment.getUserName());
				intent.putExtra("user_email", comment.getUserEmail());
				intent.putExtra("comment_content", comment.getContent());
				intent.putExtra("date", comment.getDate());
				intent.putExtra("rating_stars", comment.getRatingStars());
				v.getContext().startActivity(intent);
			}
		});
		
		// condiciones para cambiar color a posiciones pares y impares
		if (position % 2 == 0) {
		    // Even rows get black text on white and odd rows white text on dark red. Both branches
		    // set every color because a recycled row keeps the colors of its previous position.
		    holder.textViewDate.setTextColor(Color.BLACK);
		    holder.textViewUserName.setTextColor(Color.BLACK);
		    holder.textViewContent.setTextColor(Color.BLACK);
		    convertView.setBackgroundColor(Color.WHITE);
		} else {
			holder.textViewDate.setTextColor(Color.WHITE);
			holder.textViewUserName.setTextColor(Color.WHITE);
			holder.textViewContent.setTextColor(Color.WHITE);
		    convertView.setBackgroundColor(Color.parseColor("#840D0D"));
		}

		return convertView;
	}

	class ViewHolder {
		TextView textViewDate;
		TextView textViewUserName;
		TextView textViewContent;
		ImageButton imageButtonMore;
	}
}
