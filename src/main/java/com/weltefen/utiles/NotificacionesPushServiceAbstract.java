/*
 * A background service that turns incoming Google Cloud Messaging intents into one status-bar
 * alert. onHandleIntent picks the message type and passes text to sendNotification.
 * sendNotification builds the notification with sound and vibration taken from Configuracion, plus
 * a tap action that opens the activity a subclass returns from getTiempoActivity.
 */
package com.weltefen.utiles;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.weltefen.R;

@SuppressLint("NewApi")
public abstract class NotificacionesPushServiceAbstract extends IntentService {

    public NotificacionesPushServiceAbstract() {
        super("NotificacionesPushServiceAbstract");
    }

	@Override
    protected void onHandleIntent(Intent intent) {
		// Any exception is swallowed, and the finally block still calls completeWakefulIntent, so
		// that call runs on every path, including failures.
		try{
	        Bundle extras = intent.getExtras();
	        // Extras are read before anything else. An intent with no extras shows nothing.
	        if (!extras.isEmpty()) {
	            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
	            String messageType = gcm.getMessageType(intent);
	
	            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
	                sendNotification("Send error: " + extras.toString());
	            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
	                sendNotification("Deleted messages on server: " + extras.toString());
	            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
		            // Ordinary messages show only their "mensaje" extra, and message types other
		            // than these three produce no notification.
		            sendNotification(extras.getString("mensaje"));
	            }
	        }
		}catch(Exception error){
		}finally{
	        NotificacionesPushReceiverAbstract.completeWakefulIntent(intent);
		}
    }

    private void sendNotification(String msg){
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent	= new Intent(this, getTiempoActivity());
        intent.putExtra("notificacion", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // each time.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
	        .setSmallIcon(R.drawable.icono_plano)
	        .setContentTitle(getApplicationContext().getResources().getString(R.string.alertas))
	        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
	        .setContentText(msg)
	        .setAutoCancel(true);
        
        int sonido = Configuracion.getTieneSonido();
        
        // 2: sonido propio de la aplicación, 1: sonido por defecto del sistema
        if (sonido==2){
        	mBuilder .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.trueno));
        	if (Configuracion.isTieneVibracion())mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        } else if (Configuracion.getTieneSonido()==1 && Configuracion.isTieneVibracion()) {
        	mBuilder.setDefaults(Notification.DEFAULT_ALL);
		}else if (Configuracion.getTieneSonido()==1) {
			mBuilder.setDefaults(Notification.DEFAULT_SOUND);
		}else if (Configuracion.isTieneVibracion()) {
			mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
		}
        
        mBuilder.setContentIntent(contentIntent);
        // The fixed id 1 means a new alert replaces one that is still showing.
        mNotificationManager.notify(1, mBuilder.build());
    }
    
    /**
     * The activity opened when the notification is tapped; it receives the extra "notificacion"
     * set to true.
     */
    protected abstract Class<?> getTiempoActivity();
}
