/*
 * A dialog for picking a maximum time from a fixed list by touching a segmented bar. In the normal
 * variant it also switches an automatic mode on or off with two paired images. The constructor
 * picks one of two layouts by type, and initView places the bar's marker from the stored time.
 * onTouch moves the marker and label while the finger moves and saves the chosen time on release,
 * using getProgressBarInPart to map a touch x to an index in MAX_TIME_LIST. The OK button closes
 * the dialog.
 */
package com.seldaro.ddl;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldaro.ddl.data.BBGOSettings;

public class SettingsDialog extends Dialog implements View.OnTouchListener,
		View.OnClickListener {
	public static final int TYPE_FIRST_SETTINGS = 1;
	public static final int TYPE_NORMAL_SETTINGS = 2;

	
	/**
	 * These are the selectable maximum times. Step i on the bar shows and stores MAX_TIME_LIST[i],
	 * so the bar has four steps.
	 */
	private static final int[] MAX_TIME_LIST = new int[] { 3, 4, 5, 6 };

	private ViewGroup vgSettings;

	private TextView tvTipValue;

	private View vProgressBar;

	private View vProgressBarBG;

	private final Context mContext;

	private ImageView ivTurnLeft, ivTurnRight;

	private TextView tvTurnTip;
	private int type;

	public SettingsDialog(Context context, int type) {
		this(context, R.style.DDLDialogStyle, type);
	}

	public SettingsDialog(Context context, int theme, int type) {
		super(context, theme);
		mContext = context;
		// This must come before the setContentView in initView, since window features cannot be
		// requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.type = type;
		// Pixel width of one bar step, used by onTouch for the marker margin and by
		// getProgressBarInPart for hit testing.
		mStepWidth = context.getResources().getDimensionPixelSize(
				R.dimen.setting_progress_kedu_margin);
		initView();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		int size = mContext.getResources().getDimensionPixelSize(
				R.dimen.setting_dialog_size);
		// Sized on every start so the window is a square of setting_dialog_size pixels.
		getWindow().setLayout(size, size);
	}

	private void initView() {
		LayoutInflater inflater = getLayoutInflater();
		if (type == TYPE_FIRST_SETTINGS) {
			vgSettings = (ViewGroup) inflater.inflate(R.layout.first_settings,
					null);
		} else {
			vgSettings = (ViewGroup) inflater.inflate(R.layout.settings, null);
		}

		setContentView(vgSettings);

		tvTipValue = (TextView) vgSettings.findViewById(R.id.tvTipValue);

		vProgressBar = vgSettings.findViewById(R.id.vProgressBar);
		vProgressBar.setOnTouchListener(this);

		vProgressBarBG = vgSettings.findViewById(R.id.vProgressBarBG);
		vProgressBarBG.setOnTouchListener(this);

		ivTurnLeft = (ImageView) vgSettings.findViewById(R.id.ivTurnLeft);
		// The turn images can be absent from the inflated layout, so listeners are attached only
		// when they are found.
		if (ivTurnLeft != null) {
			ivTurnLeft.setOnTouchListener(this);
		}
		ivTurnRight = (ImageView) vgSettings.findViewById(R.id.ivTurnRight);
		if (ivTurnRight != null) {
			ivTurnRight.setOnTouchListener(this);
		}
		
		Button btnOK = (Button)vgSettings.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(this);

		tvTurnTip = (TextView) vgSettings.findViewById(R.id.tvTurnTip);
		Context context = vgSettings.getContext();
		// Only the normal layout shows the stored auto state. Here ivTurnLeft and ivTurnRight are
		// used without null checks, so that layout must contain both.
		if (type == TYPE_NORMAL_SETTINGS) {
			boolean open = BBGOSettings.getIsOpenAuto(context);

			tvTurnTip.setText(open ? R.string.setting_on : R.string.setting_off);
			ivTurnLeft.setImageResource(open ? R.drawable.turn_on
					: R.drawable.turn_off);
			ivTurnRight.setImageResource(open ? R.drawable.turn_off
					: R.drawable.turn_on);
		}

		int maxTime = BBGOSettings.getMaxTimeSetting(context);

		int allLen = MAX_TIME_LIST.length;
		int i = 0;
		// Finds the list index of the stored time. If the value is not listed, i ends at the list
		// length, one step past the last entry.
		for (; i < allLen && MAX_TIME_LIST[i] != maxTime; i++)
			;

		tvTipValue.setText(context.getResources().getString(
				R.string.setting_time_value, maxTime));

		View vKedu = findViewById(R.id.vKeDu2);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vKedu
				.getLayoutParams();
		// The step size here comes from the left margin of vKeDu2, not from mStepWidth. With a
		// margin of 40 and a stored 5, index 2 gives a margin of 80.
		int margin = lp.leftMargin * i;

		lp = (RelativeLayout.LayoutParams) vProgressBar.getLayoutParams();
		lp.leftMargin = margin;
		vProgressBar.setLayoutParams(lp);
	}

	private static final int MOVE_MIN_X = 5;

	private float deltaX = 0;

	private int mStepWidth;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX();

		boolean ret = false;

		// Touches on the marker itself are not consumed and return false.
		if (v.equals(vProgressBar)) {

		} else if (v.equals(vProgressBarBG)) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Down and move only preview the choice. With part 1 the label shows 4 and the
				// marker moves one mStepWidth right, but nothing is saved yet.
				int part = getProgressBarInPart(x);
				if (part >= 0
						&& part < MAX_TIME_LIST.length) {
					tvTipValue.setText(getContext().getString(
							R.string.setting_time_value, MAX_TIME_LIST[part]));
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vProgressBar
							.getLayoutParams();
					lp.leftMargin = part * mStepWidth;
					vProgressBar.setLayoutParams(lp);
					vProgressBar.invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:// 进度松开
			case MotionEvent.ACTION_CANCEL:
				// The value is stored only here, on release or cancel, and only for an x inside
				// the bar's steps.
				int idx = getProgressBarInPart(x);
				if (idx >= 0
						&& idx < MAX_TIME_LIST.length) {
					tvTipValue.setText(getContext().getString(
							R.string.setting_time_value, MAX_TIME_LIST[idx]));
					BBGOSettings.setMaxTimeSetting(v.getContext(),
							MAX_TIME_LIST[idx]);
				}
				break;

			}
			// Consuming every bar event keeps move and up events arriving after the down.
			ret = true;
		} else if ((v.equals(ivTurnLeft) || v.equals(ivTurnRight))) {
			// Only a press switches the mode; any other action returns false.
			if(event.getAction() != MotionEvent.ACTION_DOWN) return false;
			// The left image stands for on. Pressing it sets it to turn_on and the right to
			// turn_off, shows the on text and saves true. Pressing the right does the reverse and
			// saves false.
			boolean left = v.equals(ivTurnLeft);
			ImageView iv = (ImageView)v;
			iv.setImageResource(R.drawable.turn_on);
			iv.setTag(1);
			
			ImageView otherIv = left ? ivTurnRight : ivTurnLeft;
			otherIv.setTag(0);
			otherIv.setImageResource(R.drawable.turn_off);
			
			 tvTurnTip.setText(left ? R.string.setting_on
					 : R.string.setting_off);
			BBGOSettings.setIsOpenAuto(v.getContext(), left);
			return true;
		}

		return ret;
	}

	/**
	 * 将滑动条按 MAX_TIME_LIST 的个数分段，计算x在哪段里面，不在任何一段时返回-1
	 */
	private int getProgressBarInPart(float x) {
		int[] xy = new int[2];
		vProgressBarBG.getLocationInWindow(xy);

		int PARTS_NUM = MAX_TIME_LIST.length;
		int left = xy[0];
		// The touch x is relative to the bar, so the bar's window x is added to it.
		x += xy[0];
		// Steps are mStepWidth wide from the bar's window x. With left 10 and width 30, a
		// window x of 50 falls in step 1. Any x left of the start gives 0, and x past 130 gives -1.
		for (int i = 0; i < PARTS_NUM; i++) {
			int right = left + mStepWidth;
			if (right >= x) {
				return i;
			}

			left = right;
		}

		// Reached when x lies past the last step; onTouch then leaves the label and the stored
		// value unchanged.
		return -1;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// OK only closes the dialog, since each setting was already saved when it was touched.
		case R.id.btnOK:
			dismiss();
			break;

		default:
			break;
		}
	}
}
