/*
 * Push-notification receiver that tells its abstract base to use NotificacionesPushService as the
 * service class.
 */
package com.jalmelor.aplicacion;

import com.weltefen.utiles.NotificacionesPushReceiverAbstract;

public class NotificacionesPushReceiver extends NotificacionesPushReceiverAbstract {

	@Override
	protected final Class<?> getService( ) {
		
		return NotificacionesPushService.class;

	}
	
}
