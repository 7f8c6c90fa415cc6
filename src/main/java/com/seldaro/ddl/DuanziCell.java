/*
 * Shows one item's title, text, optional picture and a five-star rating row. onTouchEvent returns
 * false, so the cell consumes no touches and they pass to its parent.
 */
package com.seldaro.ddl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldaro.ddl.data.ClientItem;

public class DuanziCell extends ACellLayout {
    private LinearLayout llLevel;
    public DuanziCell(Context context, ClientItem item) {
	super(context, item);
    }

    @Override
    protected void initLayout() {
	// With a null item nothing is inflated and the cell stays empty.
	if (item != null) {
	    Context context = getContext();
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View vDuanzi = inflater.inflate(R.layout.duanzi, this);
	    TextView tvTitle = (TextView) vDuanzi.findViewById(R.id.tvTitle);
	    TextView tvContent = (TextView) vDuanzi.findViewById(R.id.tvContent);
	    ImageView ivPic = (ImageView) vDuanzi.findViewById(R.id.ivPic);
	    llLevel = (LinearLayout) vDuanzi.findViewById(R.id.llLevel);
	    tvTitle.setText(item.Title);
	    tvContent.setText(item.Text);
	    if (item.getPicBitmap() != null) {
		ivPic.setImageBitmap(item.getPicBitmap());
		ivPic.setVisibility(View.VISIBLE);
	    } else {
		ivPic.setVisibility(View.GONE);
	    }
	    // Clearing first keeps the stars from piling up if the layout is built again.
	    llLevel.removeAllViews();
	    // StarNum is in tenths. For example, 35 gives 3.5: stars 0 to 2 are full, star 3 is half
	    // because 3.5 > 3 and (int) 3.5 == 3, and star 4 is off.
	    final float star = item.StarNum / 10f;
	    for (int i = 0; i < 5; i++) {
		ImageView iv = new ImageView(context);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (star >= (i + 1)) {
		    iv.setImageResource(R.drawable.star_s_on);
		} else if (star > (int) star && (int) star == i) {
		    iv.setImageResource(R.drawable.star_s_half);
		} else {
		    iv.setImageResource(R.drawable.star_s_off);
		}
		llLevel.addView(iv);
	    }
	}
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
	return false;
    }

}
