package com.weltefen.utiles;

/**
 * A mutable holder for one country's settings: identifying codes, the two request URLs, map zoom,
 * alert position and days, unit choices, main cities, and map and radar lists. Every field starts
 * with a default and changes only through its setter, and nothing is checked or derived.
 */
public class Pais {
	
	/**
	 * 999 here and "none" below mark a country that has not been set.
	 */
	private int codigoPais					= 999;
	private String codigo					= "none";
	private String codigoIso				= "none";
	private String url_peticion_movil		= "http://app.servicio-movil.example/peticionMovil.php";
	private String url_alertas				= "http://www.portal-alertas.example";
	/**
	 * Has no default, so getUrlShare returns null until setUrlShare is called.
	 */
	private String urlShare;
	private int zoom						= 1;
	private int alertas_longitud			= 0;
	private int alertas_latitud				= 0;
	/**
	 * Unit choices are plain ints starting at 0, and their meaning is left to callers.
	 */
	private int unidad_velocidad			= 0;
	private int unidad_temperatura			= 0;
	private int unidad_presion				= 0;
	private int alertas_dias				= 0;
	/**
	 * The arrays start empty rather than null, so callers can loop over them before any setter
	 * runs.
	 */
	private int[] principalesCiudades		= new int[]{};	
	private String[] mapasActivos			= new String[]{};
	private String[] mapasId			    = new String[]{};
	private String[] radares				= new String[]{};
	private String[] nombreRadares			= new String[]{};
	private String[] nombreMapas			= new String[]{};
	
	public void setCodigoPais(int codigoPais){
		this.codigoPais = codigoPais;	
	}
		
	public void setCodigo(String codigo){
		this.codigo = codigo;
	}
	
	public void setCodigoIso(String codigoIso){
		this.codigoIso = codigoIso;	
	}
	
	public int getCodigoPais(){
		return codigoPais;	
	}
	
	
	public String getUrlPeticionMovil() {
		return url_peticion_movil;
	}

	public void setUrlPeticionMovil(String url_peticion_movil) {
		this.url_peticion_movil = url_peticion_movil;
	}
	
	public String getUrlAlertas() {
		return url_alertas;
	}

	public void setUrlAlertas(String url_alertas) {
		this.url_alertas = url_alertas;
	}
	

	public String getUrlShare() {
		return urlShare;
	}


	public void setUrlShare(String urlShare) {
		this.urlShare = urlShare;
	}
	
	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	public int getAlertasLongitud() {
		return alertas_longitud;
	}

	public void setAlertasLongitud(int alertas_longitud) {
		this.alertas_longitud = alertas_longitud;
	}
	

	public int getAlertasLatitud() {
		return alertas_latitud;
	}

	public void setAlertasLatitud(int alertas_latitud) {
		this.alertas_latitud = alertas_latitud;
	}
	
	public int getUnidadVelocidad() {
		return unidad_velocidad;
	}

	public void setUnidadVelocidad(int unidad_velocidad) {
		this.unidad_velocidad = unidad_velocidad;
	}
	
	public int getUnidadTemperatura() {
		return unidad_temperatura;
	}

	public void setUnidadTemperatura(int unidad_temperatura) {
		this.unidad_temperatura = unidad_temperatura;
	}

	public int getAlertasDias() {
		return alertas_dias;
	}

	public void setAlertasDias(int alertas_dias) {
		this.alertas_dias = alertas_dias;
	}
	
	/**
	 * Returns the stored array itself, so changing its elements changes this object.
	 */
	public int[] getPrincipalesCiudades() {
		return principalesCiudades;
	}

	/**
	 * Keeps the caller's array reference as given, and passing null replaces the empty default
	 * with null.
	 */
	public void setPrincipalesCiudades(int[] principalesCiudades) {
		this.principalesCiudades = principalesCiudades;
	}


	public String[] getMapasActivos() {
		return mapasActivos;
	}


	/**
	 * Set independently of mapasId and nombreMapas, so any pairing by index is left to callers.
	 */
	public void setMapasActivos(String[] mapasActivos) {
		this.mapasActivos = mapasActivos;
	}

	public String[] getRadares() {
		return radares;
	}


	/**
	 * Set independently of nombreRadares, so matching names to radares by position is up to
	 * callers.
	 */
	public void setRadares(String[] radares) {
		this.radares = radares;
	}
	
	public String[] getNombreRadares() {
		return nombreRadares;
	}


	public void setNombreRadares(String[] nombreRadares) {
		this.nombreRadares = nombreRadares;
	}


	public String[] getMapasId() {
		return mapasId;
	}


	public void setMapasId(String[] mapasId) {
		this.mapasId = mapasId;
	}

	public int getUnidadPresion() {
		return unidad_presion;
	}


	public void setUnidadPresion(int unidad_presion) {
		this.unidad_presion = unidad_presion;
	}


	public String[] getNombreMapas() {
		return nombreMapas;
	}


	public void setNombreMapas(String[] nombreMapas) {
		this.nombreMapas = nombreMapas;
	}
}
