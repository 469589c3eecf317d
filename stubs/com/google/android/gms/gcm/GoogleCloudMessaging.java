package com.google.android.gms.gcm;

import java.io.IOException;
import java.util.UUID;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging (push service): register makes a
 * registration id here (one per process, from a UUID) without network, and getMessageType reads
 * the "message_type" extra of a delivered intent, "gcm" when absent.
 */
public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static GoogleCloudMessaging instancia;
	private String idRegistro;

	public static synchronized GoogleCloudMessaging getInstance(final Context context) {
		if (instancia == null) {
			instancia = new GoogleCloudMessaging();
		}
		return instancia;
	}

	public synchronized String register(final String... idsRemitente) throws IOException {
		if (idRegistro == null) {
			idRegistro = UUID.randomUUID().toString();
		}
		return idRegistro;
	}

	public String getMessageType(final Intent intent) {
		final String tipo = intent.getStringExtra("message_type");
		return tipo == null ? MESSAGE_TYPE_MESSAGE : tipo;
	}
}
