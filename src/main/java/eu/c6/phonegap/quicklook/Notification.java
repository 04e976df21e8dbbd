package eu.c6.phonegap.quicklook;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import java.util.Random;

public class Notification {
	private NotificationManager mNotifyManager;
	private NotificationCompat.Builder mBuilder;
	private String title;
	private String text;
	private int icon;
	private int mNotificationId;
	private Context contextNotif;

	public  Notification(Context context){
		this.contextNotif = context;
		mNotifyManager =
				(NotificationManager) contextNotif.getSystemService(Context.NOTIFICATION_SERVICE);
		// Auto-cancel removes the notification when the user taps it.
		mBuilder = new NotificationCompat.Builder(contextNotif)
		.setAutoCancel(true);
		// The id (0 to 9999) stays fixed for this instance, so later notify and cancel calls act
		// on the same notification.
		mNotificationId = new Random().nextInt(10000);
	}

	public void setTitle(String title){
		this.title = title;
		mBuilder.setContentTitle(title);
	}

	public Notification setText(String text) {
		this.text = text;
		mBuilder.setContentText(text);
		return this;
	}

	public  void setIcon(int icon){
		this.icon = icon;
		mBuilder.setSmallIcon(icon);
	}

	public  void notifyNotification(){
		mNotifyManager.notify(mNotificationId, mBuilder.build());
	}

	public void setProgress (boolean useProgress, int percent) {
		if (useProgress) {
			// Progress is out of 100, so percent should be 0 to 100.
			mBuilder.setProgress(100, percent, false);
		} else {
			// Shows an indeterminate bar.
			mBuilder.setProgress(0, 0, true);
		}
	}

	public void setProgressEnd(){
		// Zero values with false remove the bar.
		mBuilder.setProgress(0, 0, false);
	}

	public void cancel(){
		mNotifyManager.cancel(mNotificationId);
	}
}
