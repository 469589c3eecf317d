/*
 * Push-notification service that gives its abstract base TiempoActivity as the activity class.
 */
package com.jalmelor.aplicacion;

import com.weltefen.utiles.NotificacionesPushServiceAbstract;

public class NotificacionesPushService extends NotificacionesPushServiceAbstract {
	
	@Override
	protected final Class<?> getTiempoActivity( ) {
		
		return TiempoActivity.class;
		
	}

}
