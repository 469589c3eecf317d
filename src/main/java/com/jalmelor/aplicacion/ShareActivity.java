/*
 * Share screen with no additions; ActivityShareAbstract supplies all its behaviour.
 */
package com.jalmelor.aplicacion;

import com.weltefen.controladores.ActivityShareAbstract;

public final class ShareActivity extends ActivityShareAbstract {

}
