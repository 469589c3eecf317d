/*
 * Keeps the selected country's profile in static state, built from the raw XML resource of "pais"
 * elements and saved as a country code in a SQLite configuration row. cargaPaises and
 * cargaPaisesIndice parse one element into a Pais and store it in perfilSeleccionado. The public
 * getters then read from that profile, falling back to an empty Pais when nothing has been parsed.
 * aniadeContexto must run before any parse, because the resource and string-array lookups go
 * through the stored Context. cargar reads the saved code once, and guardar writes it back only
 * after cargado has been set.
 */
package com.weltefen.utiles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltefen.R;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class Paises {
	public static int paisSeleccionadoDefecto;
	/**
	 * Stays -1 until cargar reads a positive value, setPaisSeleccionadoIndice copies a parsed
	 * code, or cargaPaisDefecto sets 999.
	 */
	private static int paisSeleccionado=-1;
	/**
	 * Position of the chosen element within the "pais" list, in document order.
	 */
	private static int indicePaisSeleccionado;
	public static final String [] codigosIso =
	{"es","fr","de","uk","it","pt" ,"cl","ar","br","mx","us","hn","ca","ru","nl","pa","bo","uy"};
	
	/**
	 * Replaced as a whole by each successful parse or fallback; it is never edited in place.
	 */
	private static Pais perfilSeleccionado;
	/**
	 * Makes cargar query the database only once, and stops guardar from writing before that.
	 */
	private static boolean cargado=false;
	private static Context contexto;
	
	public static void aniadeContexto(Context contexto){
		Paises.contexto = contexto;
	}
	
	/**
	 * The first matching element wins and its list position is recorded. On a match
	 * paisSeleccionado is left unchanged. If no element matches, the 999 fallback profile is
	 * loaded instead. A parse error in any scanned element is thrown to the caller.
	 */
	public static void cargaPaises(int codigoPais){
		NodeList lista = abreRecurso();
		boolean noExiste = true;
		for(int i=0;i<lista.getLength();i++){
			Node dato= lista.item(i);
			NodeList datosPais = dato.getChildNodes();
			// Child nodes alternate whitespace text and elements, so element k sits at odd index
			// 2k+1. Index 3 is the second element, the numeric country code compared with
			// codigoPais.
			if(Integer.parseInt(datosPais.item(3).getTextContent()) == codigoPais){
				parseaPaisLocalizado(datosPais);
				indicePaisSeleccionado = i;
				noExiste=false;
				break;
			}
		}
		if(noExiste){
			cargaPaisDefecto();
		}
	}
	
	/**
	 * An empty Pais plus the code 999 marks that no configured country applies.
	 */
	public static void cargaPaisDefecto(){
		perfilSeleccionado = new Pais();
		paisSeleccionado = 999;
	}
	
	/**
	 * Any failure falls back to an empty Pais. An index outside the list is one example: item
	 * returns null, so getChildNodes throws.
	 */
	public static void cargaPaisesIndice(int indice){
		try{
			NodeList lista = abreRecurso();
			Node dato = lista.item(indice);
			NodeList datosPais = dato.getChildNodes();
			parseaPaisLocalizado(datosPais);
		}catch(Exception e){
			perfilSeleccionado = new Pais();
		}
	}
	
	/**
	 * The whole resource is parsed again on every call. The result holds all "pais" elements in
	 * document order.
	 */
	private static NodeList abreRecurso() {
		InputStream is = contexto.getResources().openRawResource(R.raw.configuracion_paises);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder= null;
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		Document dom = null;
		try {
			dom = builder.parse(is);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Closing here is harmless because the DOM is already fully in memory.
		try{ is.close(); }catch(IOException e){}
		return dom.getDocumentElement().getElementsByTagName("pais");
	}
	
	/**
	 * Fields are read by fixed odd child positions, so the resource must list each country's child
	 * elements in exactly this order, ending with the map-name list at position 39. Any parse
	 * error is thrown before perfilSeleccionado is touched.
	 */
	private static void parseaPaisLocalizado(NodeList datosPais) {
		Pais nuevo = new Pais();
		nuevo.setCodigoPais(Integer.parseInt(datosPais.item(3).getTextContent()));
		nuevo.setCodigo(datosPais.item(5).getTextContent());
		nuevo.setCodigoIso(datosPais.item(7).getTextContent());
		nuevo.setUrlPeticionMovil(datosPais.item(9).getTextContent());
		nuevo.setUrlAlertas(datosPais.item(11).getTextContent());
		nuevo.setUrlShare(datosPais.item(13).getTextContent());
		nuevo.setZoom(Integer.parseInt(datosPais.item(15).getTextContent()));
		nuevo.setAlertasLongitud(Integer.parseInt(datosPais.item(17).getTextContent()));
		nuevo.setAlertasLatitud(Integer.parseInt(datosPais.item(19).getTextContent()));
		nuevo.setUnidadVelocidad(Integer.parseInt(datosPais.item(21).getTextContent()));
		nuevo.setUnidadTemperatura(Integer.parseInt(datosPais.item(23).getTextContent()));
		nuevo.setAlertasDias(Integer.parseInt(datosPais.item(25).getTextContent()));
		
		// Nested lists alternate whitespace and elements in the same way, so n elements give 2n+1
		// children and length/2 is n. For example, 7 children yield 3 values read at positions 1,
		// 3 and 5.
		NodeList guiones = datosPais.item(27).getChildNodes();
		int []principales = new int[guiones.getLength()/2];
		for(int j=0;j<principales.length;j++){
			principales[j]=Integer.parseInt(guiones.item(j*2+1).getTextContent());
		}
		nuevo.setPrincipalesCiudades(principales);
		
		guiones = datosPais.item(29).getChildNodes();
		String[] mapasActivos = new String[guiones.getLength()/2];
		for(int j=0;j<mapasActivos.length;j++){
			mapasActivos[j]=guiones.item(j*2+1).getTextContent();
		}
		nuevo.setMapasActivos(mapasActivos);
		
		guiones = datosPais.item(31).getChildNodes();
		String[] mapasId = new String[guiones.getLength()/2];
		for(int j=0;j<mapasId.length;j++){
			mapasId[j]=guiones.item(j*2+1).getTextContent();
		}
		nuevo.setMapasId(mapasId);
		
		guiones = datosPais.item(33).getChildNodes();
		// Radar names are read in step with the radar list and sized by it, so the name list needs
		// at least as many entries.
		NodeList nombreRadares = datosPais.item(35).getChildNodes();
		String[] radares = new String[guiones.getLength()/2];
		String[] nombres = new String[guiones.getLength()/2];
		for(int j=0;j<radares.length;j++){
			radares[j]=guiones.item(j*2+1).getTextContent();
			nombres[j]=nombreRadares.item(j*2+1).getTextContent();
		}
		nuevo.setRadares(radares);
		nuevo.setNombreRadares(nombres);
		
		nuevo.setUnidadPresion(Integer.parseInt(datosPais.item(37).getTextContent()));
		guiones = datosPais.item(39).getChildNodes();
		String[] nombreMapas = new String[guiones.getLength()/2];
		// Each listed value is an index into the mapas_localizaciones string array, so a text of
		// "2" selects its third entry.
		String[] nombreMapasIds = contexto.getResources().getStringArray(R.array.mapas_localizaciones);
		for(int j=0;j<nombreMapas.length;j++){
			nombreMapas[j]=nombreMapasIds[Integer.parseInt(guiones.item(j*2+1).getTextContent())];
		}
		nuevo.setNombreMapas(nombreMapas);
		
		perfilSeleccionado = nuevo;
	}

	public static int getPaisSeleccionado() {
		return paisSeleccionado;
	}

	public static void setPaisSeleccionadoIndice(int indice) {
		cargaPaisesIndice(indice);
		// If the load failed, the code comes from the empty fallback Pais.
		Paises.paisSeleccionado = getPerfilSeleccionado().getCodigoPais();
		indicePaisSeleccionado = indice;
	}

	public static int getPaisSeleccionadoDefecto() {
		return paisSeleccionadoDefecto;
	}

	public static int getIndicePais() {
		return indicePaisSeleccionado;
	}

	public static String getUrlAlertas() {
		return getPerfilSeleccionado().getUrlAlertas();
	}

	/**
	 * Creates an empty Pais on first use, so the getters below get defaults instead of a null
	 * profile before anything has loaded.
	 */
	private static Pais getPerfilSeleccionado() {
		if(perfilSeleccionado == null){
			perfilSeleccionado = new Pais();
		}
		return perfilSeleccionado;
	}

	public static String getPeticion() {
		// This default is kept only if reading the profile throws; a null URL held by the profile
		// is returned as is.
		String peticion = "http://app.pronostico.example/peticionMovil.php";
		try{
			peticion = getPerfilSeleccionado().getUrlPeticionMovil();
		}catch(Exception e){}
		return peticion;
	}

	public static int getLatitud() {
		return getPerfilSeleccionado().getAlertasLatitud();
	}

	public static int getLongitud() {
		return getPerfilSeleccionado().getAlertasLongitud();
	}

	/** Carga el código de país desde la base de datos */
	public static final void cargar(SQLiteDatabase baseDatos){
		if(!cargado){
			if(baseDatos!=null){
				// Row 9 holds the country code. Values of zero or below are ignored, which keeps
				// the current paisSeleccionado.
				Cursor resultados = baseDatos.rawQuery("SELECT valor FROM configuracion WHERE id=9",new String[0]);
				if(resultados.moveToFirst()){
					int sel= resultados.getInt(0);
					if(sel>0){
						paisSeleccionado=sel;
					}
				}
				resultados.close();
			}
			// The flag is set even when baseDatos is null, so later calls skip the query and
			// guardar is allowed to write.
			setCargado(true);
		}
	}
	/** Guarda el código de país en la base de datos */
	public static final void guardar(Context contexto){
		//Si no se carga, no se vuelve a guardar
		if(cargado){
			// Opens its own handle through DB.iniciar and closes it after the update.
			SQLiteDatabase baseDatos = DB.iniciar(contexto);
			if(baseDatos!=null){
				ContentValues valores = new ContentValues();
				valores.put("valor",paisSeleccionado);
				// Only updates the existing row 9; if that row is absent, nothing is written.
				baseDatos.update("configuracion", valores, "id='9'",new String[0]);
				baseDatos.close();
			}
		}
	}

	public static void setCargado(boolean cargado) {
		Paises.cargado = cargado;
	}

	public static String[] getRadares() {
		return getPerfilSeleccionado().getRadares();
	}

	public static String[] getNombreRadares() {
		return getPerfilSeleccionado().getNombreRadares();
	}

	public static String[] getMapasActivos() {
		return getPerfilSeleccionado().getMapasActivos();
	}

	public static String[] getNombreMapasActivos() {
		return getPerfilSeleccionado().getNombreMapas();
	}

	public static int getUnidadVelocidad() {
		return getPerfilSeleccionado().getUnidadVelocidad();
	}

	public static int getUnidadTemperatura() {
		return getPerfilSeleccionado().getUnidadTemperatura();
	}

	public static int getUnidadPresion() {
		return getPerfilSeleccionado().getUnidadPresion();
	}

	public static int getDiasDeAlertas() {
		return getPerfilSeleccionado().getAlertasDias();
	}

	public static int[] getPrincipalesCiudadesPos() {
		return getPerfilSeleccionado().getPrincipalesCiudades();
	}

	/**
	 * Falls back to 1 only if reading the profile throws.
	 */
	public static int getZoom() {
		int zoom=1;
		try{
			zoom = getPerfilSeleccionado().getZoom();
		}catch(Exception e){}
		return zoom;
	}

	public static String[] getLocalizaciones() {
		return getPerfilSeleccionado().getMapasId();
	}
	
}
