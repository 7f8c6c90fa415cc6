/*
 * A rating cell where the user taps one of five star images to pick a rating, then submits it
 * once. Submitting sends the star count for the group through the shared sender. Each tap lights
 * the stars up to the tapped one, updates the caption and enables submit. After submission,
 * isChecked blocks both further taps and resubmission with a toast.
 */
package com.seldaro.ddl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldaro.ddl.data.ClientItem;
import com.seldaro.ddl.protocol.DDLProtocol;

public class DafenCell extends ACellLayout implements View.OnClickListener {
    private static final int[] STAR_TEXT = new int[] { R.string.star1, R.string.star2, R.string.star3, R.string.star4,
	    R.string.star5 };
    private static final int[] STAR_FEN = new int[] { 90, 180, 300, 500, 700 };
    private LinearLayout llStar;
    private TextView tvStar;
    private ImageView ivStar0;
    private ImageView ivStar1;
    private ImageView ivStar2;
    private ImageView ivStar3;
    private ImageView ivStar4;
    private Button btnSubmit;
    private boolean isChecked = false;// 是否已经执行过评星操作，评过之后不能再评分。
    /**
     * Stays -1 until a star is tapped, then holds a value from 1 to 5.
     */
    private int mCurrentSelectedStar = -1;
    private DDLProtocol.Group group;

    public DafenCell(Context context) {
	// group stays null here, but sendStar2Server reads group.GroupId, so submitting needs a group
	// passed through another constructor.
	this(context, null, null, null);
    }

    public DafenCell(Context context, DDLProtocol.Group group, ClientItem item) {
	this(context, null, group, item);
    }

    public DafenCell(Context context, AttributeSet attrs, DDLProtocol.Group group, ClientItem item) {
	super(context, attrs, item);
	this.group = group;
    }

    @Override
    protected void initLayout() {
	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	View vDafen = inflater.inflate(R.layout.dafen, this);
	llStar = (LinearLayout) vDafen.findViewById(R.id.llStar);
	tvStar = (TextView) vDafen.findViewById(R.id.tvStar);
	ivStar0 = (ImageView) vDafen.findViewById(R.id.ivStar0);
	ivStar0.setOnClickListener(this);
	ivStar1 = (ImageView) vDafen.findViewById(R.id.ivStar1);
	ivStar1.setOnClickListener(this);
	ivStar2 = (ImageView) vDafen.findViewById(R.id.ivStar2);
	ivStar2.setOnClickListener(this);
	ivStar3 = (ImageView) vDafen.findViewById(R.id.ivStar3);
	ivStar3.setOnClickListener(this);
	ivStar4 = (ImageView) vDafen.findViewById(R.id.ivStar4);
	ivStar4.setOnClickListener(this);

	btnSubmit = (Button) vDafen.findViewById(R.id.btnSubmit);
	btnSubmit.setOnClickListener(this);
	// Stays disabled until a star is tapped, so submit always sees mCurrentSelectedStar of at
	// least 1.
	btnSubmit.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
	// Only ImageViews that carry a tag count as stars; other views fall through to the submit
	// check.
	if ((v instanceof ImageView) && (v.getTag() != null)) {
	    if (!isChecked) {
		// The tag holds the 0-based star index, so tag "2" shows STAR_TEXT[2] and lights the first
		// three children of llStar.
		final int index = Integer.parseInt(v.getTag().toString());
		tvStar.setText(STAR_TEXT[index]);
		int childCount = llStar.getChildCount();
		for (int i = 0; i < childCount; i++) {
		    ImageView iv = (ImageView) llStar.getChildAt(i);
		    if (i <= index) {
			iv.setImageResource(R.drawable.star_on);
		    } else {
			iv.setImageResource(R.drawable.star_off);
		    }
		}
		// Stored 1-based, so the third star gives 3 and submit reads STAR_TEXT[2].
		mCurrentSelectedStar = index + 1;
		btnSubmit.setEnabled(true);
	    } else {
		Toast.makeText(getContext(), R.string.dafen_error_tip1, Toast.LENGTH_SHORT).show();
	    }
	} else if (v.equals(btnSubmit)) {
	    if (isChecked) {
		Toast.makeText(getContext(), R.string.dafen_error_tip1, Toast.LENGTH_SHORT).show();
	    } else {
		tvStar.setText(v.getContext().getString(R.string.dafen_succ,
			getResources().getString(STAR_TEXT[mCurrentSelectedStar - 1])));
		// Set before sending, so any later click sees the rating as already given.
		isChecked = true;
		btnSubmit.setEnabled(false);
		sendStar2Server(mCurrentSelectedStar);
	    }
	}
    }

    private void sendStar2Server(int star) {
	AppEngine.getInstance().getSendMessageHandler().markGroup(group.GroupId, star);
    }

}
