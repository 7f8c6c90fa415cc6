/*
 * Drives the app's portrait main screen. A splash view in a ViewFlipper is swapped after 600 ms
 * for the main layout, and only then are the Workspace, toolbar and feed buttons wired up and a
 * login sent through AppEngine's send handler. Replies reach mHandle as Messages, which are held
 * back while the splash shows and then routed to the Workspace or to dialogs for logins,
 * downloads, online counts and errors. Workspace autoplay is paused while a dialog, the favorites
 * view or onPause covers it, and resumed afterwards. Static helpers read the phone number or IMEI
 * through the last constructed instance.
 */
package com.seldaro.ddl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.seldaro.ddl.common.Tools;
import com.seldaro.ddl.data.BBGOSettings;
import com.seldaro.ddl.data.BBGOSettings.OnSettingsChangeListenser;
import com.seldaro.ddl.protocol.DDLProtocol;
import com.mobclick.android.MobclickAgent;

public class MainActivity extends Activity implements OnClickListener, OnSettingsChangeListenser {
	/**
	 * Message.what codes read by doHandleMessage: a protocol reply in obj, downloaded image bytes
	 * in obj with a "Name" string in the data bundle, or a failed request whose DDLProtocol sits
	 * in obj.
	 */
	public static final int MSG_SC_SUCC = 1;
	public static final int MSG_GET_IMAGE_SUCC = 2;
	public static final int MSG_SC_ERROR = 3;
	
	private static final String TAG = "MainActivity";

	/**
	 * Window in milliseconds within which a second back press finishes the activity.
	 */
	private static final int MAX_DOUBLE_BACK_TIME = 2 * 1000; // 2s
	private RelativeLayout rlStubView;
	private ViewFlipper vfMain;
	private ViewGroup vgMain;
	private TextView tvTipOnline;
	private Workspace mWorkspace;
	private ViewGroup llPager;
	private ImageView ibSetting;
	private ImageView ibExit;
	private ImageView ibAuto;
	private PopTip ptDefaultTip;
	
	private boolean mWorkspaceLoading = true;
	private boolean mWaitingForResult;
	private boolean mPaused = true;
	private boolean mRestoring;
	/**
	 * Set in both the constructor and onCreate; getPhoneNum and getIMEINum need it non-null before
	 * they are called.
	 */
	public static MainActivity sMainActivity = null;

	/**
	 * Stays -1 until a GetOnlineNum reply arrives, and setOnlineTip shows "---" for any negative
	 * value.
	 */
	private int mOnlineNum = -1;
	/**
	 * Time of the last armed back press, or -1 when disarmed; onResume and onPause both reset it,
	 * so a press before a pause never pairs with one after it.
	 */
	private long mPressedBackTime;
	
	private boolean mIsShowFavorite = false;
	private boolean mIsInSplash = false;
	
	private boolean isShowTipAnimation = false;
	
	public MainActivity() {
		sMainActivity = this;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tools.debug("MainActivity onCreate");
		sMainActivity = this;

		AppEngine.getInstance().init(this);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		BBGOSettings.setOnSettingsChangeListenser(this);

		// The splash is added to vfMain here; the real layout is inflated later in the delayed
		// runnable.
		setContentView(R.layout.main);

		vfMain = (ViewFlipper) this.findViewById(R.id.vfMain);
		vfMain.setAnimateFirstView(true);
		vfMain.setFlipInterval(1000);

		final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ViewGroup vgSplash = (ViewGroup) inflater.inflate(R.layout.splash, null);
		vfMain.addView(vgSplash);
		
		mIsInSplash = true;

		// findViewById searches the content view, so initMainContent can only find its views after
		// vgMain is added to vfMain; running it any earlier would return null views.
		mHandle.postDelayed(new Runnable() {
			@Override
			public void run() {
				vgMain = (ViewGroup) inflater.inflate(R.layout.ddl, null);
				mIsInSplash = false;
				vfMain.removeView(vgSplash);
				vfMain.addView(vgMain);

				initMainContent();
			}
		}, 600);
	}
	
	/**
	 * Binds views, registers this activity as the click listener for every button, starts the
	 * Workspace, and shows the non-cancelable first-run settings dialog while the first-run flag
	 * is still set. That flag is cleared only in onDestroy, so the dialog shows again on any
	 * launch that did not reach onDestroy.
	 */
	private void initMainContent() {
		rlStubView = (RelativeLayout) findViewById(R.id.rlStubView);
		tvTipOnline = (TextView) this.findViewById(R.id.tvTipOnline);
		ibSetting = (ImageView) this.findViewById(R.id.ibSetting);
		ibSetting.setOnClickListener(this);
		ibExit = (ImageView) this.findViewById(R.id.ibExit);
		ibExit.setOnClickListener(this);
		ibAuto = (ImageView) this.findViewById(R.id.ibAuto);
		ibAuto.setOnClickListener(this);

		findViewById(R.id.btnDing).setOnClickListener(this);
		findViewById(R.id.btnChai).setOnClickListener(this);
		findViewById(R.id.btnMark).setOnClickListener(this);
		findViewById(R.id.btnShare).setOnClickListener(this);

		
		llPager = (ViewGroup) this.findViewById(R.id.llPager);

		mWorkspace = (Workspace) this.findViewById(R.id.workspace);
		mWorkspace.setHapticFeedbackEnabled(false);
		
		mWorkspace.setPagerControl(llPager);
		mWorkspace.requestFocus();

		mWorkspace.initWorkspace();
		changeAutoIconStatus(BBGOSettings.getIsOpenAuto(this));

		if (BBGOSettings.getIsFirstFlag(this)) {
			// first-run settings dialog
			showSettingDialog(SettingsDialog.TYPE_FIRST_SETTINGS);
		}
		
		AppEngine.getInstance().getSendMessageHandler().login();
		// No online count has arrived yet, so the placeholder text is shown until the reply
		// reaches setOnlineTip.
		if (mOnlineNum < 0) {
			setOnlineTip(-1);
		}
	}
	
	/**
	 * Dispatches on the item's order, not its id: 0 opens favorites, 1 starts HelpActivity, 2
	 * opens the feedback dialog, 3 shows the about box. Any other order goes to the superclass.
	 */
	public boolean onMenuItemSelected(int featureId, final MenuItem item) {
		final int order = item.getOrder();
		Tools.debug("onMenuItemSelected, order:" + order);
		switch (order) {
		case 0:
			toggleFavoriteView(true);
			return true;
		case 1:
			final Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
			return true;
		case 2:
			final View vFeed = getLayoutInflater().inflate(R.layout.online_feed, null);
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle(getResources().getString(R.string.menu_feed));
			alert.setView(vFeed);
			// The OK button sends the two entered strings through sendFeed and shows the success
			// toast without waiting for any reply.
			alert.setButton(Dialog.BUTTON_POSITIVE, getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String content = ((EditText)vFeed.findViewById(R.id.etFeed)).getText().toString();
					String qq = ((EditText)vFeed.findViewById(R.id.etQQ)).getText().toString();
				    AppEngine.getInstance().getSendMessageHandler().sendFeed(content, qq);
				    
				    Toast.makeText(MainActivity.this, R.string.online_feed_succ, Toast.LENGTH_SHORT).show();
				    mWorkspace.resumeAutoPlay();
				}
			});
			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					mWorkspace.resumeAutoPlay();
				}
			});
			alert.show();
			// Autoplay stays paused while the dialog is open; both the OK handler and the dismiss
			// listener resume it.
			mWorkspace.pauseAutoPlay();
			return true;
		case 3:
			final View v = getLayoutInflater().inflate(R.layout.about, null);
			final TextView tvVersion = (TextView) v.findViewById(R.id.tvVersion);
			tvVersion.setText(Html.fromHtml(getString(R.string.version_info2)));
			new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.menu_about))
					.setView(v)
					.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
			return true;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
		// mWorkspace is null until the splash runnable has run initMainContent, and so are
		// tvTipOnline and the buttons.
		if (mWorkspace != null) {
			mWorkspace.resumeAutoPlay();
		}

		mPressedBackTime = -1;
		mPaused = false;

		// On a restore the workspace is marked as loading again, which isWorkspaceLocked reports.
		if (mRestoring) {
			mWorkspaceLoading = true;
			mRestoring = false;
		}
		
		AppEngine.getInstance().getSendMessageHandler().requestOnlineNum();
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
		if (mWorkspace != null) {
			mWorkspace.pauseAutoPlay();
		}
		mPressedBackTime = -1;
	}

	@Override
	protected void onDestroy() {
		if (mWorkspace != null) {
			mWorkspace.closeAutoPlay();
		}
		// Logout is sent before the activity goes; SystemClock.sleep then blocks this thread for
		// 500 ms before the first-run flag is cleared.
		AppEngine.getInstance().getSendMessageHandler().logout();
		SystemClock.sleep(500);
		
		BBGOSettings.setNotFirstFlag(this);

		super.onDestroy();
	}

	public Handler mHandle = new Handler() {
		public void handleMessage(final Message msg) {
			// The splash clears after 600 ms on this same handler, so deferring by 1000 ms lets
			// the swap run first and mWorkspace exist when the copy is handled.
			if (mIsInSplash) {
				// The looper recycles msg once this returns, so a copy is the one deferred.
				final Message copy = Message.obtain(msg);
				mHandle.postDelayed(new Runnable() {
					public void run() {
						doHandleMessage(copy);
					};
				}, 1000);
			} else {
				doHandleMessage(msg);
			}
		}; 
	};
	
	/**
	 * Handles a Message right away, with no splash check, so it must run only after
	 * initMainContent has set mWorkspace.
	 */
	public final void doHandleMessage(final Message msg) {
		switch (msg.what) {
		case MSG_SC_SUCC:
			onReceiveProtocolMessage(msg);
			break;

		case MSG_GET_IMAGE_SUCC:
			mWorkspace.onReceiveImage((byte[]) msg.obj, msg.getData().getString("Name"));
			break;
			
		case MSG_SC_ERROR:
			if (msg.obj instanceof DDLProtocol) {
				final DDLProtocol ddl = (DDLProtocol) msg.obj;
				switch (ddl.client.Cmd) {
				case DDLProtocol.command.Login:
					// A failed login is fatal only when no user id has been stored yet; the dialog
					// cannot be cancelled and its only button finishes the activity.
					if (BBGOSettings.getUserId(this) <= 0) {
						new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.tip_title))
						.setMessage(R.string.login_error)
						.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.exit_btn), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MainActivity.this.finish();
							}
						}).show();
					}
					break;
					
				// A failed download goes to the Workspace so it can handle the missing items.
				case DDLProtocol.command.Download:
					mWorkspace.onReceiveItemError();
					break;
					
				default:
					break;
				}
			}
			break;
		}
	}
	
	private void onReceiveProtocolMessage(Message msg) {
		DDLProtocol p = (DDLProtocol) msg.obj;
		if (p != null) {
			switch (p.client.Cmd) {
			case DDLProtocol.command.Login:
				final int result = p.server.scLogin.Result;
				final int id = p.server.scLogin.Id;
				final String url = p.server.scLogin.URL;
				Tools.debug("login succed. result:" + result + ",id:" + id);
				
				if (result == 1) {
					int times = BBGOSettings.getOptionUpdateTimes(this);
					if (times % 10 == 0) {
						new AlertDialog.Builder(this)
						.setTitle(R.string.update_new_title)
						.setMessage(R.string.update_option)
						.setPositiveButton(R.string.update_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								updateNewVersion(url);
								BBGOSettings.setOptionUpdateTimes(MainActivity.this, 0);
								MainActivity.this.finish();
							}
						})
						.setNegativeButton(R.string.update_delay, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// do nothing
							}
						})
						.show();
					}
					BBGOSettings.setOptionUpdateTimes(this, times + 1);
				} else if (result == 2) {
					new AlertDialog.Builder(this)
					.setTitle(R.string.update_new_title)
					.setMessage(R.string.update_force)
					.setPositiveButton(R.string.update_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							updateNewVersion(url);
							MainActivity.this.finish();
						}
					})
					.setNegativeButton(R.string.exit_btn, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							MainActivity.this.finish();
						}
					})
					.show();
				}
				
				// The stored id is read before it is overwritten, so a value of 0 or less marks a
				// first login, and only that triggers requestPackage for the new id.
				final int localId = BBGOSettings.getUserId(this);
				BBGOSettings.setUserId(this, id);
				
				if (localId <= 0) {
					// first login
					AppEngine.getInstance().getSendMessageHandler().requestPackage(id);
				}
				
				AppEngine.getInstance().getSendMessageHandler().requestOnlineNum();
				break;
				
			case DDLProtocol.command.Download:
				Tools.debug("GetGroup succed.");
				mWorkspace.onReceivedItems(p);
				break;
				
			case DDLProtocol.command.GetOnlineNum:
				mOnlineNum = p.server.scGetOnlineNum.OnlineNum;
				Tools.debug("GetOnlineNum succed. num: " + mOnlineNum);
				setOnlineTip(mOnlineNum);
				break;
				
			case DDLProtocol.command.Logout:
				Tools.debug("Logout succ");
				break;
				
			default:
				break;
			}
		}
	}

	/**
	 * The workspace counts as locked while either loading or waiting for a result.
	 */
	public boolean isWorkspaceLocked() {
		return mWorkspaceLoading || mWaitingForResult;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Example: a press at t arms the timer with a toast; a second press at t + 1500 ms
			// gives delta 1500 ≤ 2000 and finishes, while one at t + 2500 ms only re-arms it. The
			// delta > 0 check rejects a clock that has moved backwards.
			long current = System.currentTimeMillis();
			final long delta = (current - mPressedBackTime);
			if (mPressedBackTime > 0 && delta > 0
					&& delta <= MAX_DOUBLE_BACK_TIME) {

				// After finish, control falls through to the superclass so it also sees this back
				// key.
				this.finish();

			} else {
				// While favorites are shown, back closes that view and does not arm the exit
				// timer.
				if (mIsShowFavorite) {
					toggleFavoriteView(false);
				} else {
					mPressedBackTime = current;
					Toast.makeText(this.getApplicationContext(), R.string.back_exit_tip, Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	public void onClick(View v) {
		final int id = v.getId();
		switch(id) {
		case R.id.ibSetting:
			showSettingDialog(SettingsDialog.TYPE_NORMAL_SETTINGS);
			break;
			
		case R.id.ibAuto:
			// Flips the stored autoplay setting; the tip is anchored at the top-center of the
			// button in screen coordinates from getGlobalVisibleRect.
			final boolean isOpen = !BBGOSettings.getIsOpenAuto(this);
			BBGOSettings.setIsOpenAuto(this, isOpen);
			
			Rect rect = new Rect();
			v.getGlobalVisibleRect(rect);
			showTip(isOpen ? R.string.open_auto_tip : R.string.close_auto_tip, 20, rect.left + rect.width() / 2, rect.top);
			
			break;
			
		case R.id.ibExit:
			this.finish();
			break;
			
		case R.id.btnDing:
		case R.id.btnChai:
		case R.id.btnMark:
		case R.id.btnShare:
			// Ding, Chai and Mark each show a floating tip above the pressed button; Share shows
			// none. All four are passed to mWorkspace.onFeedAction.
			if (id != R.id.btnShare) {
				final int resId;
				final int textSize;
				if (id == R.id.btnMark) {
					resId = R.string.remark_succ;
					textSize = 26;
				} else if (id == R.id.btnDing) {
					resId = R.string.ding1;
					textSize = 36;
				} else {
					resId = R.string.cai1;
					textSize = 36;
				}
				
				final ViewGroup vg = (ViewGroup) this.findViewById(R.id.vgFeed);
				// The button's position inside vgFeed plus vgFeed's own offset gives its
				// top-center: the tip's bottom edge sits on the button's top edge.
				final int topMargin = v.getTop() + vg.getTop();
				final int leftMargin = v.getLeft() + vg.getLeft() + v.getWidth() / 2;
				
				showTip(resId, textSize, leftMargin, topMargin);
			}
			mWorkspace.onFeedAction(id);
			
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Inflates a new tip into vgMain and centers it horizontally on leftMargin with its bottom
	 * edge at topMargin. Example: a measured 80×40 tip at (200, 500) gets leftMargin 160 and
	 * topMargin 460. The tip is set GONE when the push-up animation ends.
	 */
	private void showTip(final int txtResId, final int textSize, final int leftMargin, final int topMargin) {
		final TextView tvTip = (TextView) ((LayoutInflater) getSystemService( 
				LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tip, null);
		vgMain.addView(tvTip);
		tvTip.setVisibility(View.VISIBLE);
		tvTip.setText(txtResId);
		tvTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		// Measuring with 0 specs (UNSPECIFIED) gives the text's natural size before any layout
		// pass, which the margin math below needs.
		tvTip.measure(0, 0);
		// This cast holds only because vgMain produces RelativeLayout params for views it adds.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tvTip.getLayoutParams();
		Log.d(TAG, "SIZE: " + tvTip.getMeasuredWidth() + "," + tvTip.getMeasuredHeight());
		params.topMargin = topMargin - tvTip.getMeasuredHeight();
		params.leftMargin = leftMargin - tvTip.getMeasuredWidth() / 2;
		
		final Animation pushUpOut = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
		pushUpOut.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				tvTip.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				isShowTipAnimation = true;
			}
		});
		tvTip.startAnimation(pushUpOut);
		tvTip.invalidate();
	}

	public void toggleFeedsArea(final boolean isHide) {
		findViewById(R.id.vgFeed).setVisibility(isHide ? View.GONE : View.VISIBLE);
		findViewById(R.id.llTipOnline).setVisibility(isHide ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Normal settings can be cancelled by back or an outside touch; the first-run dialog cannot.
	 * Autoplay is paused before showing and resumed on cancel and on dismiss, and dismissing the
	 * first-run dialog also runs newHelp.
	 */
	private SettingsDialog showSettingDialog(final int type) {
		mWorkspace.pauseAutoPlay();
		SettingsDialog dialog = new SettingsDialog(this, type);
		if (type == SettingsDialog.TYPE_NORMAL_SETTINGS) {
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
		} else {
			dialog.setCancelable(false);
		}
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mWorkspace.resumeAutoPlay();
				if (type == SettingsDialog.TYPE_FIRST_SETTINGS) {
					newHelp();
				}
			}
		});
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mWorkspace.resumeAutoPlay();
			}
		});
		
		dialog.show();
		return dialog;
	}
	
	/**
	 * The stub is emptied on every call, so each show builds a fresh FavoriteView, and hiding
	 * leaves the stub empty. The stub and the Workspace always get opposite visibility.
	 */
	private void toggleFavoriteView(boolean isShow) {
		mIsShowFavorite = isShow;
		
		rlStubView.removeAllViews();
		
		if (isShow) {
			FavoriteView favorite = new FavoriteView(this);
			rlStubView.addView(favorite);
			mWorkspace.pauseAutoPlay();
			toggleFeedsArea(true);
			llPager.setVisibility(View.GONE);
		} else {
			mWorkspace.resumeAutoPlay();
			toggleFeedsArea(false);
			llPager.setVisibility(View.VISIBLE);
		}
		
		rlStubView.setVisibility(isShow ? View.VISIBLE : View.GONE);
		mWorkspace.setVisibility(!isShow ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Shows one tip above each of the settings, auto and exit buttons, placed like showTip's tips.
	 * One Animation instance drives all three, and its end listener hides all of them together.
	 */
	public void newHelp() {
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		Rect rect = new Rect();
		final TextView tvTipSetting = (TextView) inflater.inflate(R.layout.tip, null);
		final TextView tvTipAuto = (TextView) inflater.inflate(R.layout.tip, null);
		final TextView tvTipExit = (TextView) inflater.inflate(R.layout.tip, null);
		vgMain.addView(tvTipSetting);
		vgMain.addView(tvTipAuto);
		vgMain.addView(tvTipExit);
		tvTipSetting.setText(R.string.newtip_settings);
		tvTipAuto.setText(R.string.newtip_auto);
		tvTipExit.setText(R.string.newtip_exit);
		tvTipSetting.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		tvTipAuto.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		tvTipExit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		
		/* set setting tip */ {
			ibSetting.getGlobalVisibleRect(rect);
			tvTipSetting.measure(0, 0);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tvTipSetting.getLayoutParams();
			params.topMargin = rect.top - tvTipSetting.getMeasuredHeight();
			params.leftMargin = rect.left + rect.width() / 2 - tvTipSetting.getMeasuredWidth() / 2;
		}
		/* set auto tip */ {
			ibAuto.getGlobalVisibleRect(rect);
			tvTipAuto.measure(0, 0);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tvTipAuto.getLayoutParams();
			params.topMargin = rect.top - tvTipAuto.getMeasuredHeight();
			params.leftMargin = rect.left + rect.width() / 2 - tvTipAuto.getMeasuredWidth() / 2;
		}
		/* set exit tip */ {
			ibExit.getGlobalVisibleRect(rect);
			tvTipExit.measure(0, 0);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tvTipExit.getLayoutParams();
			params.topMargin = rect.top - tvTipExit.getMeasuredHeight();
			params.leftMargin = rect.left + rect.width() / 2 - tvTipExit.getMeasuredWidth() / 2;
		}
		
		final Animation pushUpOut = AnimationUtils.loadAnimation(this, R.anim.push_up_out_slow);
		pushUpOut.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				tvTipSetting.setVisibility(View.GONE);
				tvTipAuto.setVisibility(View.GONE);
				tvTipExit.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		tvTipSetting.startAnimation(pushUpOut);
		tvTipAuto.startAnimation(pushUpOut);
		tvTipExit.startAnimation(pushUpOut);
	}
	
	public void setOnlineTip(final int onlineNum) {
		if (tvTipOnline != null) {
			// Any negative count, such as the initial -1, is shown as "---". Before
			// initMainContent tvTipOnline is null, so the call does nothing.
			tvTipOnline.setText(Html.fromHtml(
					getString(R.string.online_tip, 
							onlineNum < 0 ? "---" : Integer.valueOf(onlineNum))));
		}
	}

	@Override
	public void isOpenAutoSettingChanged(boolean isOpen) {
		changeAutoIconStatus(isOpen);
		ibAuto.invalidate();
		mWorkspace.turnAutoPlay(isOpen);
	}
	
	@Override
	public void maxTimeSettingChanged(int maxTime) {
		mWorkspace.changeMaxTime(maxTime);
	}
	
	private void  changeAutoIconStatus(final boolean isOpen) {
		if (isOpen) {
			ibAuto.setImageResource(R.drawable.auto_open);
		} else {
			ibAuto.setImageResource(R.drawable.button_auto);
		}
	}
	/**
	 * Opens the update URL with an ACTION_VIEW intent. Any exception from parsing or starting the
	 * activity, such as no app handling the URI, is dropped, and callers still finish the activity
	 * afterwards.
	 */
	private final void updateNewVersion(final String url) {
		Tools.debug("update version. url:" + url);
		try {
			final Uri uri = Uri.parse(url);
			final Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		} catch (Exception err) {
			// do nothing
		}
	}
	
	public static String getPhoneNum() {
		TelephonyManager telephonyMgr = (TelephonyManager) sMainActivity.getSystemService(
				Context.TELEPHONY_SERVICE);
		String phoneNum = telephonyMgr.getLine1Number();
		// A null number becomes "", which getPhoneNumOrIMEI treats as absent.
		if (phoneNum == null) phoneNum = "";
		Tools.debug("phone:" + phoneNum);
		return phoneNum;
	}
	
	public static String getIMEINum() {
		TelephonyManager telephonyMgr = (TelephonyManager) sMainActivity.getSystemService(
				Context.TELEPHONY_SERVICE);
		String imei = telephonyMgr.getDeviceId();
		if (imei == null) imei = "";
		Tools.debug("imei:" + imei);
		return imei;
	}
	
	public String getPhoneNumOrIMEI() {
		String phoneNum = getPhoneNum();
		// An empty phone number, including a null one turned into "", falls back to the IMEI.
		return phoneNum.length() == 0 ? getIMEINum() : phoneNum;
	}
}
