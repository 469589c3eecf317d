package com.weltefen.utiles;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Recibe los mensajes push y se los pasa al servicio que nombra getService, manteniendo el
 * dispositivo despierto hasta que el servicio llama a completeWakefulIntent.
 */
public abstract class NotificacionesPushReceiverAbstract extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName servicio = new ComponentName(context, getService());
		// The intent is redirected to the subclass's service. startWakefulService holds a wake
		// lock until that service calls completeWakefulIntent.
		startWakefulService(context, intent.setComponent(servicio));
		setResultCode(Activity.RESULT_OK);
	}

	protected abstract Class<?> getService();

}
