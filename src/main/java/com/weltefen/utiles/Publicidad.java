/*
 * Keeps the ad settings: on/off flags plus id, name and size strings for several placement slots,
 * and two groups of parallel lists for blocks keyed by day and by hour. The constructor loads them
 * from the SQLite tables publicidad and publicidad_bloque. actualizar fetches XML on a background
 * AsyncTask and overwrites the fields. Then, back on the main thread, it writes everything to the
 * database in one transaction through guardar and notifies the delegate. A static instance is the
 * shared holder: any new object registers itself there, and a successful refresh puts the
 * refreshed object back in place through the default delegate.
 */
package com.weltefen.utiles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Acts as its own default delegate, so a successful refresh of any object makes that object the
 * shared instance unless another delegate is set.
 */
public final class Publicidad implements PublicidadDelegate {
	@SuppressWarnings("unused")
	private final static boolean debug = false;
	/**
	 * Constant gate checked by cargar and actualizar; when false, loading fills empty defaults and
	 * refreshing does nothing.
	 */
	private final static boolean activa = true;
	
	/**
	 * Mirrors the publicidad row with id 1; valor becomes the flag, idPubli, nombre and tamano the
	 * strings.
	 */
	private boolean dias_actual_antes;
	private String id_dias_actual_antes;
	private String nombre_dias_actual_antes;
	private String tamano_dias_actual_antes;
	
	/**
	 * Mirrors the publicidad row with id 2, with the same column layout as row 1.
	 */
	private boolean dias_actual_despues;
	private String id_dias_actual_despues;
	private String nombre_dias_actual_despues;
	private String tamano_dias_actual_despues;
	
	/**
	 * Rows 3 and 4 carry only the valor flag; their other columns are neither read nor written.
	 */
	private boolean dias_operaciones_antes;
	private boolean dias_operaciones_despues;
	
	/**
	 * Mirrors row 6; guardar always stores an empty tamano for it.
	 */
	private boolean menuActivo;
	private String nombreMenu;
	private String idMenu;

	/**
	 * Parallel lists for publicidad_bloque rows with id 1: index i in each of the four lists
	 * describes the same block.
	 */
	private ArrayList<Integer> dias_bloques;
	private ArrayList<String> nombre_bloques;
	private ArrayList<String> tamano_bloques;
	private ArrayList<String> id_bloques;
	
	/**
	 * Mirrors row 5 of publicidad.
	 */
	private boolean diasFinal;
	private String nombreDiasFinal;
	private String tamanoDiasFinal;
	private String idDiasFinal;
	
	/**
	 * Parallel lists for publicidad_bloque rows with id 2, indexed the same way as the day blocks.
	 */
	private ArrayList<Integer> dias_horas_bloques;
	private ArrayList<String> nombre_horas_bloques;
	private ArrayList<String> tamano_horas_bloques;
	private ArrayList<String> id_horas_bloques;
	
	/**
	 * Receives actualizada after every refresh attempt; set to this during loading.
	 */
	private PublicidadDelegate delegate;
	
	/**
	 * Kept so the background refresh can open the database again to persist its results.
	 */
	private final Context contexto;
	
	/**
	 * DB.iniciar may return null; cargar then falls into the defaults branch instead of querying.
	 */
	public Publicidad(Context context){
		this.contexto = context;
		SQLiteDatabase db = DB.iniciar(context);
		cargar(db);
		if (db != null) db.close();
	}
	
	private void cargar(SQLiteDatabase db) {
		// Registers every newly built object as the shared instance, even one created outside
		// inicializar.
		setDelegate(this);
		setInstancia(this);

		if (db != null && isActiva()){
			// Valores de la publicidad
			Cursor resultados = db.rawQuery("SELECT * FROM publicidad", new String[]{});
			if (resultados.moveToFirst()) {

				do {
					// Dispatches on the row id; ids outside 1–6 are ignored, and a slot with no
					// row keeps its Java default (false or null).
					switch (resultados.getInt(resultados.getColumnIndex("id"))) {
						case 1:
							// Only valor 1 counts as on; for example, valor 2 or 0 gives false.
							setDiasActualAntes(resultados.getInt(resultados.getColumnIndex("valor")) == 1);

							setIdDiasActualAntes(resultados.getString(resultados.getColumnIndex("idPubli")));
							setNombreDiasActualAntes(resultados.getString(resultados.getColumnIndex("nombre")));
							setTamanoDiasActualAntes(resultados.getString(resultados.getColumnIndex("tamano")));

							break;
						case 2:
							setDiasActualDespues(resultados.getInt(resultados.getColumnIndex("valor")) == 1);

							setIdDiasActualDespues(resultados.getString(resultados.getColumnIndex("idPubli")));
							setNombreDiasActualDespues(resultados.getString(resultados.getColumnIndex("nombre")));
							setTamanoDiasActualDespues(resultados.getString(resultados.getColumnIndex("tamano")));

							break;
						case 3:
							setDiasOperacionesAntes(resultados.getInt(resultados.getColumnIndex("valor")) == 1);
							break;
						case 4:
							setDiasOperacionesDespues(resultados.getInt(resultados.getColumnIndex("valor")) == 1);
							break;
						case 5:
							setDiasFinal(resultados.getInt(resultados.getColumnIndex("valor")) == 1);

							setIdDiasFinal(resultados.getString(resultados.getColumnIndex("idPubli")));
							setNombreDiasFinal(resultados.getString(resultados.getColumnIndex("nombre")));
							setTamanoDiasFinal(resultados.getString(resultados.getColumnIndex("tamano")));

							break;
						case 6:
							setMenuActivo(resultados.getInt(resultados.getColumnIndex("valor")) == 1);

							setIdMenu(resultados.getString(resultados.getColumnIndex("idPubli")));
							setNombreMenu(resultados.getString(resultados.getColumnIndex("nombre")));

							break;
					}

				} while (resultados.moveToNext());
			}
			resultados.close();

			// Fresh lists are assigned even when the query returns no rows, so the block getters
			// return empty lists rather than null after this branch.
			ArrayList<Integer> listado = new ArrayList<Integer>();
			ArrayList<String> listadoIds = new ArrayList<String>();
			ArrayList<String> listadoNombre = new ArrayList<String>();
			ArrayList<String> listadoTamano = new ArrayList<String>();
			// Bloques de publicidad por dias
			resultados = db.rawQuery("SELECT * FROM publicidad_bloque WHERE id=1 ORDER BY valor ASC", new String[]{});
			if (resultados.moveToFirst()) {
				do {

					listado.add(resultados.getInt(resultados.getColumnIndex("valor")));

					listadoIds.add(resultados.getString(resultados.getColumnIndex("idPubli")));
					listadoNombre.add(resultados.getString(resultados.getColumnIndex("nombre")));
					listadoTamano.add(resultados.getString(resultados.getColumnIndex("tamano")));

				} while (resultados.moveToNext());
			}
			resultados.close();
			
			setDiasBloques(listado);
			
			setNombreBloques(listadoNombre);
			setTamanoBloques(listadoTamano);
			setIdBloques(listadoIds);

			// Publicidad por horas
			ArrayList<Integer> listadoHoras = new ArrayList<Integer>();
			ArrayList<String> listadoIdsHoras = new ArrayList<String>();
			ArrayList<String> listadoNombreHoras = new ArrayList<String>();
			ArrayList<String> listadoTamanoHoras = new ArrayList<String>();
			resultados = db.rawQuery("SELECT * FROM publicidad_bloque WHERE id=2 ORDER BY valor ASC", new String[]{});
			if (resultados.moveToFirst()) {
				do {

					listadoHoras.add(resultados.getInt(resultados.getColumnIndex("valor")));

					listadoIdsHoras.add(resultados.getString(resultados.getColumnIndex("idPubli")));
					listadoNombreHoras.add(resultados.getString(resultados.getColumnIndex("nombre")));
					listadoTamanoHoras.add(resultados.getString(resultados.getColumnIndex("tamano")));

				} while (resultados.moveToNext());
			}
			resultados.close();
			
			setDiasHorasBloques(listadoHoras);
			setIdHorasBloques(listadoIdsHoras);
			setNombreHorasBloques(listadoNombreHoras);
			setTamanoHorasBloques(listadoTamanoHoras);
		}else{
			// Reached when there is no database or ads are inactive; slots are switched off and
			// strings and day lists set to empty.
			if (db != null) db.close();
			setDiasActualAntes(false);
			setDiasActualDespues(false);
			setDiasOperacionesAntes(false);
			setDiasOperacionesDespues(false);
			
			setIdDiasActualAntes("");
			setNombreDiasActualAntes("");
			setTamanoDiasActualAntes("");

			setIdDiasActualDespues("");
			setNombreDiasActualDespues("");
			setTamanoDiasActualDespues("");
			
			setDiasBloques(new ArrayList<Integer>());
			setDiasHorasBloques(new ArrayList<Integer>());
			setTamanoBloques(new ArrayList<String>());
			setNombreBloques(new ArrayList<String>());
			setIdBloques(new ArrayList<String>());
			
			setMenuActivo(false);
			setIdMenu("");
			setNombreMenu("");
		}
	}
	
	/**
	 * Opens its own connection and closes it afterwards; if the database cannot be opened, nothing
	 * is written.
	 */
	public final void guardar(Context context){
		SQLiteDatabase db = DB.iniciar(context);
		if (db != null){
			guardar(db);
			
			db.close();
		}
	}
	
	/**
	 * The caller owns db and its closing. All writes share one transaction, so either the whole
	 * state is stored or none of it is.
	 */
	public final void guardar(SQLiteDatabase db){
		db.beginTransaction();
		try {
			// Publicidad
			ContentValues valores = new ContentValues();
			
			valores.put("valor", isDiasActualAntes() ? 1 : 0);
			valores.put("idPubli", getIdDiasActualAntes());
			valores.put("nombre", getNombreDiasActualAntes());
			valores.put("tamano", getTamanoDiasActualAntes());

			// Uses update, not insert, so rows 1–6 must already exist. A missing row matches
			// nothing and that slot is not stored.
			db.update("publicidad", valores, "id=1", new String[]{});
			valores.clear();
			valores.put("valor", isDiasActualDespues() ? 1 : 0);
			valores.put("idPubli", getIdDiasActualDespues());
			valores.put("nombre", getNombreDiasActualDespues());
			valores.put("tamano", getTamanoDiasActualDespues());

			db.update("publicidad", valores, "id=2", new String[]{});
			valores.clear();
			valores.put("valor", isDiasOperacionesAntes() ? 1 : 0);
			db.update("publicidad", valores, "id=3", new String[]{});
			valores.clear();
			valores.put("valor", isDiasOperacionesDespues() ? 1 : 0);
			db.update("publicidad", valores, "id=4", new String[]{});

			valores.clear();
			valores.put("valor", isDiasFinal() ? 1 : 0);

			valores.put("idPubli", getIdDiasFinal());
			valores.put("nombre", getNombreDiasFinal());
			valores.put("tamano", getTamanoDiasFinal());
			db.update("publicidad", valores, "id=5", new String[]{});

			valores.clear();
			valores.put("valor", isMenuActivo() ? 1 : 0);

			valores.put("idPubli", getIdMenu());
			valores.put("nombre", getNombreMenu());
			// Row 6 has no size field, so its tamano column is overwritten with an empty string.
			valores.put("tamano", "");
			db.update("publicidad", valores, "id=6", new String[]{});
			valores.clear();
			// The blocks are written anew: id 1 for the days, 2 for the hours.
			db.delete("publicidad_bloque", null, null);
			int indice = 0;
			// The name, size and id lists must be at least as long as the day list. Otherwise get
			// throws IndexOutOfBoundsException, and the transaction ends without success and is
			// rolled back.
			for (Integer val : getDiasBloques()) {
				valores.put("id", 1);
				valores.put("valor", val);

				valores.put("nombre", getNombreBloques().get(indice));
				valores.put("tamano", getTamanoBloques().get(indice));
				valores.put("idPubli", getIdBloques().get(indice));

				db.insert("publicidad_bloque", null, valores);
				
				valores.clear();
				indice++;
			}

			indice = 0;
			for (Integer val : getDiasHorasBloques()) {
				valores.put("id", 2);
				valores.put("valor", val);
				valores.put("nombre", getNombreHorasBloques().get(indice));
				valores.put("tamano", getTamanoHorasBloques().get(indice));
				valores.put("idPubli", getIdHorasBloques().get(indice));
				
				db.insert("publicidad_bloque", null, valores);
				
				valores.clear();
				indice++;
			}
			
			// Only reached when every write above succeeded; endTransaction then commits instead
			// of rolling back.
			db.setTransactionSuccessful();
		}finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Starts the background refresh; the result arrives later through the delegate, not as a
	 * return value.
	 */
	public final void actualizar(String urlDatos){
		if (isActiva()) {
			Comprobar comprobar = new Comprobar(this);
			comprobar.execute(urlDatos);
		}
	}
	
	/**
	 * Inner class: it writes into the given object but persists through the outer object's
	 * contexto and guardar.
	 */
	private final class Comprobar extends AsyncTask<String, Void, Boolean>{
		private final Publicidad publicidad;
		
		public Comprobar(Publicidad publicidad) {
			this.publicidad = publicidad;
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean ret = false;
			// Appends a query string beginning with "?", fixed parameters and the selected
			// country, so urlDatos is expected to carry no query of its own.
			Node xml = PeticionURL.peticionXMLInterpretada(params[0] + "?tipo=6&v=2&plataforma=1&p=" + Paises.getPaisSeleccionado());
			if (xml!=null){
				// Steps from the returned node to its first child, then walks those children as
				// siblings.
				xml = xml.getFirstChild();

				while (xml!=null) {
					// compareTo returning 0 means an exact, case-sensitive name match;
					// unrecognised elements are skipped.
					if (xml.getNodeName().compareTo("menu")==0){						
						NamedNodeMap elemento = xml.getAttributes();
						// The activo attribute must parse as an integer; "1" gives true, any other
						// number false, and text throws NumberFormatException.
						publicidad.setMenuActivo(Integer.parseInt(elemento.getNamedItem("activo").getNodeValue()) == 1);
						publicidad.setIdMenu(elemento.getNamedItem("id").getNodeValue());
						publicidad.setNombreMenu(elemento.getNamedItem("nombre").getNodeValue());
					}else if (xml.getNodeName().compareTo("dias")==0){
						Node elem = xml.getFirstChild();
						
						while (elem!=null) {
							if (elem.getNodeName().compareTo("actual")==0){								
								NamedNodeMap elemento = elem.getAttributes();
								publicidad.setDiasActualAntes(Integer.parseInt(elemento.getNamedItem("antes").getNodeValue()) == 1);

								publicidad.setIdDiasActualAntes(elemento.getNamedItem("id_antes").getNodeValue());
								publicidad.setNombreDiasActualAntes(elemento.getNamedItem("nombre_antes").getNodeValue());
								publicidad.setTamanoDiasActualAntes(elemento.getNamedItem("tamano_antes").getNodeValue());

								publicidad.setDiasActualDespues(Integer.parseInt(elemento.getNamedItem("despues").getNodeValue()) == 1);
								publicidad.setIdDiasActualDespues(elemento.getNamedItem("id_despues").getNodeValue());
								publicidad.setNombreDiasActualDespues(elemento.getNamedItem("nombre_despues").getNodeValue());
								publicidad.setTamanoDiasActualDespues(elemento.getNamedItem("tamano_despues").getNodeValue());
							}else if (elem.getNodeName().compareTo("final")==0){
								NamedNodeMap elemento = elem.getAttributes();
								publicidad.setDiasFinal(Integer.parseInt(elemento.getNamedItem("activo").getNodeValue()) == 1);
								publicidad.setIdDiasFinal(elemento.getNamedItem("id").getNodeValue());
								publicidad.setNombreDiasFinal(elemento.getNamedItem("nombre").getNodeValue());
								publicidad.setTamanoDiasFinal(elemento.getNamedItem("tamano").getNodeValue());
							}else if (elem.getNodeName().compareTo("bloques")==0){
								// A bloques element builds brand-new lists that replace the old
								// ones entirely, so an empty bloques element clears the day
								// blocks.
								ArrayList<Integer> elementos = new ArrayList<Integer>();
								ArrayList<String> ids = new ArrayList<String>();
								ArrayList<String> nombres = new ArrayList<String>();
								ArrayList<String> tamanos = new ArrayList<String>();
								Node bloque = elem.getFirstChild();
								while (bloque!=null) {
									NamedNodeMap elemento = bloque.getAttributes();
									elementos.add(Integer.parseInt(elemento.getNamedItem("value").getNodeValue()));
									nombres.add(elemento.getNamedItem("nombre").getNodeValue());
									tamanos.add(elemento.getNamedItem("tamano").getNodeValue());
									ids.add(elemento.getNamedItem("id").getNodeValue());
									try{
										// An IndexOutOfBoundsException from getNextSibling is
										// treated like null, as the end of the list.
										bloque = bloque.getNextSibling();
									} catch (IndexOutOfBoundsException e) {
										bloque = null;
									}
								}
								
								publicidad.setDiasBloques(elementos);
								
								publicidad.setIdBloques(ids);
								publicidad.setNombreBloques(nombres);
								publicidad.setTamanoBloques(tamanos);
							}
							
							try{
								elem = elem.getNextSibling();
							} catch (IndexOutOfBoundsException e) {
								elem = null;
							}
						}
					}else if (xml.getNodeName().compareTo("horas")==0){						
						// Hour blocks sit directly under the root, unlike the day blocks, which
						// are nested in dias/bloques.
						ArrayList<String> ids = new ArrayList<String>();
						ArrayList<String> nombres = new ArrayList<String>();
						ArrayList<String> tamanos = new ArrayList<String>();
						ArrayList<Integer> elementos = new ArrayList<Integer>();
						Node elem = xml.getFirstChild();
						while (elem!=null) {
							NamedNodeMap elemento = elem.getAttributes();
							elementos.add(Integer.parseInt(elemento.getNamedItem("value").getNodeValue()));
							nombres.add(elemento.getNamedItem("nombre").getNodeValue());
							tamanos.add(elemento.getNamedItem("tamano").getNodeValue());
							ids.add(elemento.getNamedItem("id").getNodeValue());
							
							try{
								elem = elem.getNextSibling();
							} catch (IndexOutOfBoundsException e) {
								elem = null;
							}
						}

						publicidad.setDiasHorasBloques(elementos);
						
						publicidad.setIdHorasBloques(ids);
						publicidad.setNombreHorasBloques(nombres);
						publicidad.setTamanoHorasBloques(tamanos);
					}
					try{
						xml = xml.getNextSibling();
					} catch (IndexOutOfBoundsException e) {
						xml = null;
					}
				}
				
				// True whenever a response was parsed, even if it held none of the known elements
				// and no field changed.
				ret = true;
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread and saves regardless of result. After a failed fetch, this
			// rewrites the unchanged current values.
			if (contexto != null) guardar(contexto);
			// With the default delegate, a true result installs this object as the shared
			// instance.
			publicidad.getDelegate().actualizada(publicidad, result);
			
			super.onPostExecute(result);
		}
	}

	public String getNombreMenu() {
		return nombreMenu;
	}

	public void setNombreMenu(String nombreMenu) {
		this.nombreMenu = nombreMenu;
	}

	public String getIdMenu() {
		return idMenu;
	}

	public void setIdMenu(String idMenu) {
		this.idMenu = idMenu;
	}

	public boolean isMenuActivo() {
		return menuActivo;
	}

	public void setMenuActivo(boolean menuActivo) {
		this.menuActivo = menuActivo;
	}

	public String getIdDiasFinal() {
		return idDiasFinal;
	}

	public void setIdDiasFinal(String idDiasFinal) {
		this.idDiasFinal = idDiasFinal;
	}

	public String getNombreDiasFinal() {
		return nombreDiasFinal;
	}

	public void setNombreDiasFinal(String nombreDiasFinal) {
		this.nombreDiasFinal = nombreDiasFinal;
	}

	public String getTamanoDiasFinal() {
		return tamanoDiasFinal;
	}

	public void setTamanoDiasFinal(String tamanoDiasFinal) {
		this.tamanoDiasFinal = tamanoDiasFinal;
	}

	public boolean isDiasFinal() {
		return diasFinal;
	}

	public void setDiasFinal(boolean diasFinal) {
		this.diasFinal = diasFinal;
	}

	/**
	 * List getters return the internal list itself, so editing it changes what guardar later
	 * writes.
	 */
	public ArrayList<String> getIdBloques() {
		return id_bloques;
	}

	public void setIdBloques(ArrayList<String> id_bloques) {
		this.id_bloques = id_bloques;
	}

	public ArrayList<String> getNombreBloques() {
		return nombre_bloques;
	}

	public void setNombreBloques(ArrayList<String> nombre_bloques) {
		this.nombre_bloques = nombre_bloques;
	}

	public ArrayList<String> getTamanoBloques() {
		return tamano_bloques;
	}

	public void setTamanoBloques(ArrayList<String> tamano_bloques) {
		this.tamano_bloques = tamano_bloques;
	}

	public String getIdDiasActualAntes() {
		return id_dias_actual_antes;
	}

	public String getNombreDiasActualAntes() {
		return nombre_dias_actual_antes;
	}

	public String getTamanoDiasActualAntes() {
		return tamano_dias_actual_antes;
	}

	public boolean isDiasActualDespues() {
		return dias_actual_despues;
	}

	public String getIdDiasActualDespues() {
		return id_dias_actual_despues;
	}

	public String getNombreDiasActualDespues() {
		return nombre_dias_actual_despues;
	}

	public String getTamanoDiasActualDespues() {
		return tamano_dias_actual_despues;
	}

	public final boolean isDiasActualAntes() {
		return dias_actual_antes;
	}

	private void setDiasActualAntes(boolean dias_actual_antes) {
		this.dias_actual_antes = dias_actual_antes;
	}

	private void setIdDiasActualAntes(String id_dias_actual_antes) {
		this.id_dias_actual_antes = id_dias_actual_antes;
	}

	private void setNombreDiasActualAntes(String nombre_dias_actual_antes) {
		this.nombre_dias_actual_antes = nombre_dias_actual_antes;
	}

	private void setTamanoDiasActualAntes(String tamano_dias_actual_antes) {
		this.tamano_dias_actual_antes = tamano_dias_actual_antes;
	}

	private void setIdDiasActualDespues(String id_dias_actual_despues) {
		this.id_dias_actual_despues = id_dias_actual_despues;
	}

	private void setNombreDiasActualDespues(String nombre_dias_actual_despues) {
		this.nombre_dias_actual_despues = nombre_dias_actual_despues;
	}

	private void setTamanoDiasActualDespues(String tamano_dias_actual_despues) {
		this.tamano_dias_actual_despues = tamano_dias_actual_despues;
	}

	public ArrayList<String> getTamanoHorasBloques() {
		return tamano_horas_bloques;
	}

	public void setTamanoHorasBloques(ArrayList<String> tamano_horas_bloques) {
		this.tamano_horas_bloques = tamano_horas_bloques;
	}

	public ArrayList<String> getNombreHorasBloques() {
		return nombre_horas_bloques;
	}

	public void setNombreHorasBloques(ArrayList<String> nombre_horas_bloques) {
		this.nombre_horas_bloques = nombre_horas_bloques;
	}

	public ArrayList<String> getIdHorasBloques() {
		return id_horas_bloques;
	}

	public void setIdHorasBloques(ArrayList<String> id_horas_bloques) {
		this.id_horas_bloques = id_horas_bloques;
	}

	private void setDiasActualDespues(boolean dias_actual_despues) {
		this.dias_actual_despues = dias_actual_despues;
	}

	public final boolean isDiasOperacionesAntes() {
		return dias_operaciones_antes;
	}

	private void setDiasOperacionesAntes(boolean dias_operaciones_antes) {
		this.dias_operaciones_antes = dias_operaciones_antes;
	}

	public final boolean isDiasOperacionesDespues() {
		return dias_operaciones_despues;
	}

	private void setDiasOperacionesDespues(boolean dias_operaciones_despues) {
		this.dias_operaciones_despues = dias_operaciones_despues;
	}

	/**
	 * Block values, in ascending order when loaded from the database and in document order after a
	 * refresh.
	 */
	public final ArrayList<Integer> getDiasBloques() {
		return dias_bloques;
	}

	private void setDiasBloques(ArrayList<Integer> dias_bloques) {
		this.dias_bloques = dias_bloques;
	}

	public final PublicidadDelegate getDelegate() {
		return delegate;
	}

	public final void setDelegate(PublicidadDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Default callback: on success it makes the refreshed object the shared instance; on failure
	 * the instance is left as it was.
	 */
	@Override
	public final void actualizada(Publicidad publicidad, boolean exito) {
		if (exito) setInstancia(publicidad);
	}
	
	/**
	 * Shared object, set by every constructor, inicializar, and successful refreshes through the
	 * default delegate.
	 */
	private static Publicidad instancia;
	
	/**
	 * Builds and registers an instance only when none exists yet; an existing one is kept as is.
	 */
	public static void inicializar(Context context){
		Publicidad publicidad = getInstancia();
		if (publicidad == null) {
			publicidad = new Publicidad(context);
			setInstancia(publicidad);
		}
	}
	
	/**
	 * Returns the shared object, creating and loading it from the database on the first call.
	 */
	public static Publicidad getInstancia(Context context){
		if (getInstancia() == null) inicializar(context);
		
		return getInstancia();
	}
	
	public static Publicidad getInstancia() {
		return instancia;
	}

	public static void setInstancia(Publicidad instancia) {
		Publicidad.instancia = instancia;
	}

	/**
	 * Hour block values, aligned by index with the hour id, name and size lists.
	 */
	public final ArrayList<Integer> getDiasHorasBloques() {
		return dias_horas_bloques;
	}

	public final void setDiasHorasBloques(ArrayList<Integer> dias_horas_bloques) {
		this.dias_horas_bloques = dias_horas_bloques;
	}

	/**
	 * Returns the constant gate that decides whether loading reads the database and whether
	 * refresh runs.
	 */
	public static boolean isActiva() {
		return activa;
	}

	public static boolean isDebug() {
		return debug;
	}
}
