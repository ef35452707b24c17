/*
 * Shows an ongoing notification and a draggable floating window while the host activity is in the
 * background, and removes both when it returns. onCreate starts a ThreadForegroundCheck. Its
 * listener, holding the lock on this object, posts the notification once per background period. It
 * then, on the UI thread, either adds the overlay window or, if overlay permission is missing,
 * brings the app forward and asks for that permission. mNotificationID doubles as the
 * once-per-period flag, and onResume and onDestroy reset it to -1. The context passed in must be
 * an Activity, since it is cast to one throughout.
 */
package com.tutk.mediasdk.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.activity.call.WaitCallActivity;
import com.tutk.mediasdk.custom.dialog.CustomAlertDialog;
import com.tutk.mediasdk.custom.thread.ThreadForegroundCheck;

import java.lang.ref.WeakReference;
import java.util.List;

public class GoingNotificationUtils {
	private Context mContext;
	private String mTitle;
	private String mText;
	private Class mClass;
	private String mWindowText;

	private int mNotificationID = -1;
	private int mDisplayWidth = -1;

	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mLayoutParams;
	private View mWindowView;
	private TextView tv_text;

	private ThreadForegroundCheck mForegroundThread;
	/**
	 * Receives the host's foreground state from ThreadForegroundCheck; the whole body runs under
	 * the lock on the outer object, the same lock onDestroy takes.
	 */
	private ThreadForegroundCheck.OnCheckListener mCheckListener = new ThreadForegroundCheck.OnCheckListener() {
		// Once set it is never cleared, so the overlay-permission dialog appears at most once per
		// instance, even over several trips to the background.
		private boolean overlayDialogShown = false;

		@Override
		public void onCheck(boolean isForeground) {
			synchronized (GoingNotificationUtils.this) {
				// An id other than -1 means a notification is already posted for this background
				// period, so nothing repeats until onResume or onDestroy resets it; a null thread
				// means the check is not running.
				if (mNotificationID != -1 || mForegroundThread == null) {
					return;
				}

				if (!isForeground && !((Activity) mContext).isFinishing()) {
					startGoingNotification();

					boolean hasOverlays = Settings.canDrawOverlays(mContext);
					boolean hasNotifyPermission = isNotificationEnable(mContext);

					// Without overlay permission the app is brought forward to show the request
					// dialog instead of the floating window.
					if (!hasOverlays) {
						if (!overlayDialogShown) {
							((Activity) mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									moveToFront(mContext, mClass);
									// 顯示請求權限的對話框
									showDrawOverlaysDialog();
								}
							});

							// Runs outside the UI runnable, right after that runnable is queued.
							checkActivity();
							overlayDialogShown = true;
						}
					} else {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showWindowDialog();
							}
						});
					}
				}
			}
		}
	};
	/**
	 * Only reached from the no-overlay branch of onCheck, right after a notification has been
	 * posted.
	 */
	private void checkActivity() {
		// 僅在等待通話畫面位於最上層時處理
		if (!(WindowUtils.getTopActivity() instanceof WaitCallActivity)) return;

		// 僅在螢幕鎖定時重新顯示通知
		KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
		if (!keyguardManager.inKeyguardRestrictedInputMode()) return;

		// Reposts after 300 ms; the earlier notification is cancelled first, because
		// startGoingNotification replaces mNotificationID.
		ThreadPoolUtils.schedule(new Runnable() {
			@Override
			public void run() {
				dismissGoingNotification();
				startGoingNotification();
			}
		}, 300);
	}

	/**
	 * cls is the activity opened by the notification, by a tap on the floating window, and by
	 * moveToFront when no activity is found.
	 */
	public GoingNotificationUtils(Context context, Class cls) {
		mContext = new WeakReference<Context>(context).get();
		mClass = cls;
	}

	/**
	 * Starts the background check; calling it again while the thread exists does nothing.
	 */
	public void onCreate() {
		if (mForegroundThread == null) {
			mForegroundThread = new ThreadForegroundCheck();
			mForegroundThread.start();
			mForegroundThread.setOnCheckListener(mCheckListener);
		}
	}

	/**
	 * Detaching the listener and nulling the thread under the lock means an onCheck already
	 * running finishes first, and any later one returns at its null-thread test.
	 */
	public void onDestroy() {
		synchronized (this) {
			synchronized (this) {
				if (mForegroundThread != null) {
					mForegroundThread.setOnCheckListener(null);
					mForegroundThread.stopThread();
					mForegroundThread = null;
				}

				dismissGoingNotification();
				dismissWindowDialog();
			}
		}
	}

	/**
	 * Resetting mNotificationID to -1 here re-arms onCheck, so the next trip to the background
	 * posts a fresh notification and window.
	 */
	public void onResume() {
		dismissGoingNotification();
		dismissWindowDialog();
	}

	public void setNotificationTitle(String title) {
		mTitle = title;
	}

	public void setNotificationText(String text) {
		mText = text;
	}

	/**
	 * Updates the floating window if it is showing; otherwise the text is kept for the next
	 * showWindowDialog.
	 */
	public void setWindowText(String text) {
		mWindowText = text;
		if (tv_text != null)
			tv_text.setText(text);
	}

	private void dismissGoingNotification() {
		if (mNotificationID != -1) {
			NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(mNotificationID);
		}
		// Reset even when nothing was posted, so repeated calls do no harm.
		mNotificationID = -1;
	}

	private void dismissWindowDialog() {
		if (mWindowView != null && mWindowManager != null)
			mWindowManager.removeView(mWindowView);

		// Clearing these makes the window's touch handler return false for any late events.
		mWindowManager = null;
		mLayoutParams = null;
		mWindowView = null;
		tv_text = null;
	}

	private boolean isNotificationEnable(Context context) {
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	/**
	 * Looks at up to five running tasks and takes the first whose top activity belongs to this
	 * package; if none matches, taskId stays -1 and no task is moved.
	 */
	public static void moveToFront(Context context, Class cls) {
		int taskId = -1;

		// 取得ActivityManager
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		// 取得現在正在執行的Task
		List<ActivityManager.RunningTaskInfo> appTask = am.getRunningTasks(5);

		for (ActivityManager.RunningTaskInfo appProcess : appTask) {
			if (appProcess.topActivity.getPackageName().equals(context.getPackageName())) {
				taskId = appProcess.id;
				break;
			}
		}

		// Android 5.0之後(包含5.0)使用以下方法把畫面從背景移到最前景。
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			List<ActivityManager.AppTask> tasklist = am.getAppTasks();
			for (ActivityManager.AppTask task : tasklist) {
				if (task.getTaskInfo().id == taskId) {
					task.moveToFront();
					break;
				}
			}
		}
		// Pauses the calling thread for 100 ms before checking WindowUtils.getActivity(); from
		// onCheck's runnable and the touch handler that is the UI thread. If no activity is found,
		// cls is started with CLEAR_TOP.
		SystemClock.sleep(100);
		if (WindowUtils.getActivity() == null) {
			Intent intent = new Intent(context, cls);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}
	}

	/**
	 * Tapping OK opens the system overlay-permission screen for this package with request code
	 * 111, so the result reaches the host activity's onActivityResult.
	 */
	private void showDrawOverlaysDialog() {
		if (((Activity) mContext).isFinishing()) return;
		CustomAlertDialog dialog = new CustomAlertDialog(mContext, mContext.getString(R.string.text_user_permission), mContext.getString(R.string.text_ok));
		dialog.setOnDialogSingleClickListener(new CustomAlertDialog.OnDialogSingleClickLister() {
			@Override
			public void okClick(DialogInterface dialog) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mContext.getPackageName()));
				((Activity) mContext).startActivityForResult(intent, 111);
			}
		});
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
	}

	/**
	 * Adds a 300 by 350 pixel floating view anchored top-left, so mLayoutParams.x and y are plain
	 * offsets from the screen's top-left corner.
	 */
	private void showWindowDialog() {
		if (mForegroundThread == null || ((Activity) mContext).isFinishing()) return;
		mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

		// The display reports its size in the current rotation, so its width is the current
		// horizontal extent whichever way the device is turned.
		mDisplayWidth = mWindowManager.getDefaultDisplay().getWidth();

		mLayoutParams = new WindowManager.LayoutParams();
		mLayoutParams.width = 300;
		mLayoutParams.height = 350;
        // The window type depends on the API level because newer releases accept only the
        // application-overlay type for app-drawn overlays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1){
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
		mLayoutParams.format = PixelFormat.TRANSPARENT;                    // 設置圖片格式，效果為背景透明
		// With NOT_FOCUSABLE the window never takes key input, so keyboard and back-key events
		// stay with whatever is underneath.
		mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL    // 視窗外的觸碰交給其他元件處理
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;

		mWindowView = View.inflate(mContext, R.layout.layout_dialog_window, null);

		tv_text = mWindowView.findViewById(R.id.tv_text);
		tv_text.setText(mWindowText);

		mWindowView.setOnTouchListener(new View.OnTouchListener() {
			boolean isClick = false;
			int startRawX, startRawY;
			int startLayoutX, startLayoutY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mWindowManager == null || mLayoutParams == null || mWindowView == null) {
					return false;
				}
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						isClick = true;
						startRawX = (int) event.getRawX();
						startRawY = (int) event.getRawY();
						startLayoutX = mLayoutParams.x;
						startLayoutY = mLayoutParams.y;

						break;
					case MotionEvent.ACTION_MOVE:
						int diffX = (int) event.getRawX() - startRawX;
						int diffY = (int) event.getRawY() - startRawY;

						// Travel beyond 20 pixels on either axis turns the gesture into a drag;
						// smaller moves still shift the window, but releasing then still counts as
						// a tap.
						if (Math.abs(diffX) > 20 || Math.abs(diffY) > 20) {
							isClick = false;
						}
						mLayoutParams.x = startLayoutX + diffX;
						mLayoutParams.y = startLayoutY + diffY;
						mWindowManager.updateViewLayout(v, mLayoutParams);
						break;
					case MotionEvent.ACTION_UP:
						if (isClick) {
							isClick = false;
							moveToFront(mContext, mClass);
						} else {

							// After a drag the window snaps to the nearer side edge, judged by the
							// release point. On a 1080-pixel-wide display with the 300-pixel view,
							// releasing at raw x 700 (over 540) sets x to 780; releasing at 400
							// sets x to 0.
							if (event.getRawX() > (mDisplayWidth / 2)) {
								mLayoutParams.x = mDisplayWidth - v.getWidth();
							} else {
								mLayoutParams.x = 0;
							}

							mWindowManager.updateViewLayout(v, mLayoutParams);
						}
						break;
				}

				// Returning true consumes ACTION_DOWN, which keeps the following move and up
				// events coming to this listener.
				return true;
			}
		});

		mWindowManager.addView(mWindowView, mLayoutParams);
	}

	private void startGoingNotification() {
		if (mForegroundThread == null || ((Activity) mContext).isFinishing()) return;

		try {
			NotificationCompat.Builder builder;
			// The truncated current time serves both as the notification id and as the
			// PendingIntent request code, giving each post its own PendingIntent. It is assigned
			// before notify, so if building fails the id stays set and onCheck treats a
			// notification as posted.
			mNotificationID = (int) System.currentTimeMillis();
			NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

			Intent intent = new Intent(mContext, mClass);
			PendingIntent pi = PendingIntent.getActivity(mContext, mNotificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Calling createNotificationChannel with an existing id leaves that channel's
				// importance and behaviour unchanged.
				NotificationChannel channel = new NotificationChannel("default", mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
				channel.enableLights(true);
				channel.setLightColor(Color.RED);
				channel.setShowBadge(true);
				channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				nm.createNotificationChannel(channel);
				builder = new NotificationCompat.Builder(mContext, "default");
			} else {
				builder = new NotificationCompat.Builder(mContext);
			}

			builder.setContentIntent(pi);
			builder.setSmallIcon(R.drawable.ic_push);
			builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher));
			builder.setContentTitle(mTitle);
			builder.setContentText(mText);
			// Ongoing keeps the notification from being swiped away; it is removed by
			// dismissGoingNotification, called from onResume, onDestroy and the 300 ms repost.
			builder.setOngoing(true);
			builder.setAutoCancel(true);
			builder.setWhen(System.currentTimeMillis());
			builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

			nm.notify(mNotificationID, builder.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
