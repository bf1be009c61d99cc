/*
 * A home-screen widget toggles the camera flash as a torch. onUpdate binds a custom tap broadcast
 * to the widget image, and onReceive either opens the camera in torch mode or turns the flash off
 * and releases the camera, swapping the on and off bitmaps. The static fields camera, param and
 * flag carry the lit state between broadcasts, because each broadcast may be handled by a fresh
 * provider instance. onUpdate also registers a receiver for the system-dialogs-closing broadcast
 * that forwards into onReceive, so leaving with the home key turns the light off.
 */
package cyralin.jp.Xled;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RemoteViews;

public class Widget extends AppWidgetProvider{

	/**
	 * Action of the tap broadcast; every PendingIntent built here uses it, and onReceive compares
	 * incoming actions against it.
	 */
	final String filter_button = "cyralin.jp.Xled.BUTTON_CLICKED";
	final String filter_home   = "android.intent.action.CLOSE_SYSTEM_DIALOGS";

	static Camera camera;
	static Camera.Parameters param;
	/**
	 * Boxed, so null means not yet set; onUpdate and onReceive default it to false, and it becomes
	 * true only after the camera opens successfully.
	 */
	static Boolean flag;
	static BroadcastReceiver home;

	@Override public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}
	@Override public void onDisabled(Context context) {
		super.onDisabled(context);
		if( flag != null && flag )
			camera.release();
		flag = false;
	}
	@Override public void onEnabled(Context context) {
		super.onEnabled(context);
	}
	@Override public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.main); //レイアウトのIDを指定
		Intent intent = new Intent(filter_button);                      //customアクション
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0); //保留されたintentを作る
		views.setOnClickPendingIntent(R.id.imageView1, pendingIntent);                   //intentを追加
		appWidgetManager.updateAppWidget(appWidgetIds, views);
		if( flag == null )
			flag = false;

		// ウィジット以外でホームに戻った時に点灯している場合も消す
		if( home == null )
			context.getApplicationContext().registerReceiver( home = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Widget.this.onReceive(context, intent);
			}
		}, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS) );


	}
	@Override public void onReceive(Context context, Intent intent){
		super.onReceive(context, intent);
		String action = intent.getAction();
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, Widget.class);
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.main);

		Resources res = context.getResources();
		DisplayMetrics disp = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(disp);
		float density = disp.scaledDensity;
		int width = 68;
		int height;

		// The compound assignment truncates the float product back to int: with scaledDensity 2.0,
		// width becomes 136 and height (int)(136*1.29)=175.
		width  *= density;
		height = (int)(width * 1.29);

		Bitmap on  = BitmapFactory.decodeResource(res, R.drawable.on);
		on = Bitmap.createScaledBitmap(on, width, height, true);
		Bitmap off   = BitmapFactory.decodeResource(res, R.drawable.off);
		off  = Bitmap.createScaledBitmap(off, width, height, true);

		// onReceive can run before onUpdate, for example on a home broadcast, so flag may still be
		// null here.
		if( flag == null )
			flag = false;
		if( action.equals(filter_button) ) {
			if( flag ){
				param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(param);
				camera.stopPreview();
				camera.release();
				remoteViews.setImageViewBitmap(R.id.imageView1, off);
				flag = false;

			}else{
				// If opening or configuring the camera throws, the method returns before flag or
				// the views change, so the widget stays in its off state.
				try{
					camera = Camera.open();
					param = camera.getParameters();
					param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					camera.setParameters(param);
					camera.startPreview();
				} catch( RuntimeException | Error e ) {
					return;
				}
				remoteViews.setImageViewBitmap(R.id.imageView1, on);
				flag = true;

			}

		}else if( action.equals("mobi.intuitit.android.hpp.ACTION_READY") ||
				  action.equals(filter_home) ) {//ホームキーで抜けた時もウィジット側もOFFになるようにする
			// The tap PendingIntent is rebound here because this update replaces the widget
			// layout.
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.main); //レイアウトのIDを指定
			Intent intent2 = new Intent(filter_button);                      //customアクション
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent2, 0); //保留されたintentを作る
			views.setOnClickPendingIntent(R.id.imageView1, pendingIntent);                   //intentを追加
			awm.updateAppWidget(cn, views);

			// 点灯中ならライトを消してカメラを解放する
			if( flag && camera != null && param != null ){
				param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(param);
				camera.stopPreview();
				camera.release();
			}

			flag = false;

			remoteViews.setImageViewBitmap(R.id.imageView1, off);

		}

		// Every path reaches this line, and the click intent is set again because updateAppWidget
		// replaces the layout, which would otherwise lose the tap handler.
		remoteViews.setOnClickPendingIntent(R.id.imageView1, PendingIntent.getBroadcast(context, 0, new Intent(filter_button), 0));
		awm.updateAppWidget(cn, remoteViews);

	}
}
