/*
 * Shows the favourite items as rows that expand when tapped. The adapter keeps the item vector the
 * favourite data manager returns at construction, and it serves counts, items and rows from that
 * vector by position. Each row is tagged with its item. Tapping a row swaps its short text for an
 * expanded panel, filled on first opening with the full text and, for ClientItem entries with a
 * bitmap, the picture.
 */
package com.seldaro.ddl.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldaro.ddl.AppEngine;
import com.seldaro.ddl.R;
import com.seldaro.ddl.common.Tools;
import com.seldaro.ddl.data.ClientItem;
import com.seldaro.ddl.protocol.DDLProtocol;

import java.util.Vector;

public class FavoriteListAdapter extends BaseAdapter {
	
	private final Context mContext;
	private final LayoutInflater mInflater;
	/**
	 * Vector from the favourite data manager; every lookup indexes straight into it, so positions
	 * must stay within its size.
	 */
	private final Vector<DDLProtocol.Item> mItems;
	
	public FavoriteListAdapter(Context ctx) {
		mContext = ctx;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItems = AppEngine.getInstance().getFavoriteDataManager().getFavouriteItems();
		Tools.debug("count:" + mItems.size());
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order rather than the item.
		return position;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row holds another item's text and expanded state, so it is built anew.
		if (convertView == null || convertView.getTag() != mItems.get(position)) {
			// Inflated with no parent, so the row is not attached here; the list attaches the
			// returned view.
			convertView = mInflater.inflate(R.layout.favorite_item, null);
			
			final DDLProtocol.Item item = mItems.get(position);
			// The item object is the tag, so the identity check above reuses a row only for the
			// same item, and the click handler finds its item from the tag.
			convertView.setTag(item);

			((TextView)convertView.findViewById(R.id.tvTitle)).setText(item.Title);
			((TextView)convertView.findViewById(R.id.tvContent)).setText(item.Text);
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					RelativeLayout rlExpandContent = (RelativeLayout)v.findViewById(R.id.rlExpandContent);
					// The state is read before toggling: true means the panel was open and this
					// tap closes it.
					boolean isExpanded = rlExpandContent.getVisibility() == View.VISIBLE;

					// The short text and the expanded panel always take opposite visibilities.
					v.findViewById(R.id.tvContent).setVisibility(isExpanded ? View.VISIBLE : View.GONE);
					v.findViewById(R.id.rlExpandContent).setVisibility(isExpanded ? View.GONE : View.VISIBLE);
					
					// Re-read after the toggle, so this is true only when the tap has just opened
					// the row.
					if (rlExpandContent.getVisibility() == View.VISIBLE) {
						TextView tvFullContext = (TextView)v.findViewById(R.id.tvFullContext);
						
						// fill the expanded content only once
						if (tvFullContext.getText() == null || tvFullContext.getText().length() == 0) {
							final DDLProtocol.Item item = (DDLProtocol.Item)v.getTag();
							tvFullContext.setText(item.Text);
							
							// The picture is set only for a ClientItem whose bitmap is non-null;
							// otherwise ivPic keeps whatever the layout gave it.
							if (item instanceof ClientItem) {
								if (((ClientItem)item).getPicBitmap() != null) {
									((ImageView)v.findViewById(R.id.ivPic)).setImageBitmap(
											((ClientItem)item).getPicBitmap());
								}
							}
						}
					}
					
					((ImageView)v.findViewById(R.id.ivExpand)).setImageResource(
							isExpanded ? R.drawable.plus : R.drawable.minus);
				}
			});
		}
		
		return convertView;
	}

}
