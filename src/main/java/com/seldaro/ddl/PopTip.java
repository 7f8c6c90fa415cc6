/*
 * Shows a text tip in a popup window centred over the layout given to the constructor, then plays
 * an exit animation on the text and hides it when that animation ends. The constructor inflates
 * the tip layout once and keeps its text view. Each showTip call makes the text visible again,
 * sets its text and size, and shows the window.
 */
package com.seldaro.ddl;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.TextView;

public class PopTip extends PopupWindow {
	private TextView tvTip;
	private ViewGroup mLayout;
	private final ViewGroup mMainLayout;

	public PopTip(Context context, ViewGroup mainLayout) {
		super(context);
		mMainLayout = mainLayout;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate returns the new FrameLayout, so mLayout is that wrapper
		// around the tip layout.
		mLayout = (ViewGroup) inflater.inflate(R.layout.tip, new android.widget.FrameLayout(context), true);
		setContentView(mLayout);
		tvTip = (TextView) mLayout.findViewById(R.id.tvTip);

		setOutsideTouchable(true);// 设置允许在外点击消失
 
		 setTouchable(true);

		setFocusable(true);
	}

	public void showTip(int txtResId, int textSize, int leftMargin, int topMargin) {
		// Needed because the end of the previous animation left the text GONE.
		tvTip.setVisibility(View.VISIBLE);
		tvTip.setText(txtResId);
		tvTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		tvTip.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		Animation anim = AnimationUtils.loadAnimation(tvTip.getContext(), R.anim.push_up_out);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				tvTip.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		// The window is a fixed 200 by 200 pixels, whatever size the measured text has.
		setWidth(200);
		setHeight(200);
		tvTip.invalidate();
		update();
		showAtLocation(mMainLayout, Gravity.CENTER, 0, 0);
		tvTip.startAnimation(anim);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
	
}
