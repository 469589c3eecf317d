/*
 * Stand-in for the weather server (url_peticion_movil of res/raw/configuracion_paises,
 * http://localhost:18089/peticionMovil.php): it answers every tipo the app sends from its own data
 * (stubs/servidor/datos.txt, or the file named by -Dservidor.datos) and draws the map, radar and
 * satellite images itself. Start: java stubs/servidor/ServidorTiempo.java [port], or in-process
 * ServidorTiempo.iniciar(port) and stop(0) on the returned server.
 * Weather symbols (simb 0-19): 0 despejado, 1 poco nuboso, 2 intervalos nubosos, 3 nuboso,
 * 4 muy nuboso, 5 cubierto, 6 niebla, 7 llovizna, 8 lluvia, 9 lluvia fuerte, 10 chubascos,
 * 11 tormenta, 12 nieve débil, 13 nieve, 14 aguanieve. v_simb: 0 calma, 1-8 viento del N, NE, E,
 * SE, S, SO, O, NO. luna_simb: 0 luna nueva ... 4 llena ... 7 menguante. dia: 1 lunes ... 7 domingo.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * All state is static: cargarDatos fills the five data collections, request handlers only read
 * them, and only registro writes, under its own lock.
 */
public final class ServidorTiempo {

	public static final int PUERTO = 18089;

	/**
	 * zona supplies the UTC offset that sol adds to solar noon; pais groups provinces by country
	 * for search and alerts.
	 */
	private record Provincia(int id, int pais, String nombre, double lat, double lon, ZoneId zona) {}
	/**
	 * The province is looked up while loading, so its R line must come before any L line naming
	 * it, or provincia stays null.
	 */
	private record Localidad(int id, String nombre, Provincia provincia, double lat, double lon) {}
	/**
	 * dia counts days after today, of which alertas reads 0 to 2; inicio and fin are text appended
	 * to that day's date.
	 */
	private record Aviso(int provincia, int dia, String fenomeno, int riesgo, String ambito, String inicio, String fin, String probabilidad, String comentario) {}

	private static final Map<Integer, Provincia> provincias = new LinkedHashMap<>();
	private static final List<Localidad> localidades = new ArrayList<>();
	private static final List<Aviso> avisos = new ArrayList<>();
	private static final Map<Integer, String[]> satelites = new HashMap<>();
	/** The ad slots of each country: menu, before and after the current hour, final, day blocks, hour blocks. */
	private static final Map<Integer, String[]> publicidad = new HashMap<>();
	/** Every tipo=12 received, by registration id, read back with tipo=12&consulta=1. */
	private static final Map<String, String> registros = new LinkedHashMap<>();

	private static final double LUNACION = 29.530588853;

	public static void main(String[] args) throws IOException {
		int puerto = args.length > 0 ? Integer.parseInt(args[0]) : PUERTO;
		iniciar(puerto);
		System.out.println("ServidorTiempo: http://localhost:" + puerto + "/peticionMovil.php");
	}

	public static HttpServer iniciar(int puerto) throws IOException {
		System.setProperty("java.awt.headless", "true");
		cargarDatos();
		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		// Requests are answered one at a time on the server's own thread, which stop(0) ends.
		servidor.createContext("/", ServidorTiempo::atender);
		servidor.start();
		return servidor;
	}

	/**
	 * Clearing first means a second iniciar in the same process reloads instead of adding
	 * duplicates.
	 */
	private static synchronized void cargarDatos() throws IOException {
		provincias.clear();
		localidades.clear();
		avisos.clear();
		satelites.clear();
		publicidad.clear();
		String ruta = System.getProperty("servidor.datos", "stubs/servidor/datos.txt");
		for (String linea : Files.readAllLines(Paths.get(ruta), StandardCharsets.UTF_8)) {
			if (linea.isBlank() || linea.startsWith("#")) {
				continue;
			}
			// Limit -1 keeps trailing empty fields, so an A line ending in an empty comment still
			// has c[9] instead of failing.
			String[] c = linea.split("\\|", -1);
			switch (c[0]) {
				case "S" -> satelites.put(Integer.parseInt(c[1]), c[2].split(","));
				// R: id, country, name, latitude, longitude and zone id; an unknown zone id throws
				// and aborts the load.
				case "R" -> provincias.put(Integer.parseInt(c[1]), new Provincia(Integer.parseInt(c[1]), Integer.parseInt(c[2]), c[3], Double.parseDouble(c[4]), Double.parseDouble(c[5]), ZoneId.of(c[6])));
				case "L" -> localidades.add(new Localidad(Integer.parseInt(c[1]), c[2], provincias.get(Integer.parseInt(c[3])), Double.parseDouble(c[4]), Double.parseDouble(c[5])));
				// Fields 2 to 7 are the six ad slots; copyOfRange pads missing ones with null,
				// which anuncio treats as off.
				case "P" -> publicidad.put(Integer.parseInt(c[1]), Arrays.copyOfRange(c, 2, 8));
				case "A" -> avisos.add(new Aviso(Integer.parseInt(c[1]), Integer.parseInt(c[2]), c[3], Integer.parseInt(c[4]), c[5], c[6], c[7], c[8], c[9]));
				default -> throw new IOException("Línea no válida en " + ruta + ": " + linea);
			}
		}
	}

	//___________ Peticiones ____________

	private static void atender(HttpExchange intercambio) {
		try {
			// Every URL in the answers starts from the Host header, so links point back to the
			// host and port the client used.
			String base = "http://" + intercambio.getRequestHeaders().getFirst("Host");
			String ruta = intercambio.getRequestURI().getRawPath();
			long ahora = System.currentTimeMillis() / 1000;
			// Image paths bypass the tipo dispatch; substring(8) drops "/imagen/".
			if (ruta.startsWith("/imagen/")) {
				// application/octet-stream: the JVM has no content handler for it, so URL.getContent()
				// gives the stream that PeticionURL.peticionBitmap decodes.
				enviar(intercambio, "application/octet-stream", dibujar(ruta.substring(8).split("/")));
				return;
			}
			Map<String, String> p = parametros(intercambio.getRequestURI().getRawQuery());
			// An unknown or missing tipo throws and is answered below with 404.
			String xml = switch (p.getOrDefault("tipo", "")) {
				case "1" -> porId(p.get("id"), base);
				case "2" -> prediccion(p.get("id"), ahora);
				case "3" -> busqueda(p.getOrDefault("texto", ""), entero(p.get("p")), base);
				case "4" -> cercana(p.get("lat"), p.get("lon"), base);
				case "6" -> publicidad(entero(p.get("p")));
				case "7", "8" -> alertas(entero(p.get("p")));
				case "9" -> mapas(p.getOrDefault("mapa", ""), p.getOrDefault("categoria", ""), base);
				case "10" -> radar(p.getOrDefault("radar", ""), base);
				case "11" -> satelites(entero(p.get("p")), base);
				case "12" -> registro(p);
				default -> throw new IllegalArgumentException("tipo");
			};
			enviar(intercambio, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException | IOException e) {
			// An unknown tipo, path or parameter the server cannot read: 404 if nothing was sent yet.
			try {
				// -1 sends a 404 without body; if headers already went out this throws too and is
				// ignored.
				intercambio.sendResponseHeaders(404, -1);
			} catch (IOException | RuntimeException enviado) {
			}
		} finally {
			intercambio.close();
		}
	}

	private static void enviar(HttpExchange intercambio, String tipo, byte[] cuerpo) throws IOException {
		intercambio.getResponseHeaders().set("Content-Type", tipo);
		intercambio.sendResponseHeaders(200, cuerpo.length);
		try (OutputStream salida = intercambio.getResponseBody()) {
			salida.write(cuerpo);
		}
	}

	private static Map<String, String> parametros(String consulta) {
		Map<String, String> p = new HashMap<>();
		if (consulta != null) {
			// Only the first value of a repeated name is kept, pairs without a name or '=' are
			// dropped, and only values are decoded: "tipo=2&tipo=3&=x&a" gives {tipo=2}.
			for (String par : consulta.split("&")) {
				int igual = par.indexOf('=');
				if (igual > 0) {
					p.putIfAbsent(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return p;
	}

	private static int entero(String valor) {
		try {
			return Integer.parseInt(valor.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	//___________ tipo 1, 3, 4: localidades ____________

	private static Localidad localidad(String id) {
		for (Localidad l : localidades) {
			if (l.id() == entero(id)) {
				return l;
			}
		}
		return null;
	}

	private static String porId(String id, String base) {
		Localidad l = localidad(id);
		return l == null ? "<localidades/>" : resultado(new StringBuilder("<localidades>"), l, base).append("</localidades>").toString();
	}

	/** "texto" or "texto, provincia"; accents and case are ignored. Places of country pais first. */
	private static String busqueda(String texto, int pais, String base) {
		// Splits at the first comma only: "Bilbao, Vizcaya" searches name "bilbao" in provinces
		// containing "vizcaya".
		String[] partes = texto.split(",", 2);
		String nombre = normal(partes[0]);
		String provincia = partes.length > 1 ? normal(partes[1]) : "";
		List<Localidad> propias = new ArrayList<>();
		List<Localidad> otras = new ArrayList<>();
		for (Localidad l : localidades) {
			// An empty name matches nothing, while an empty province part matches every province,
			// since contains("") is true.
			if (!nombre.isEmpty() && normal(l.nombre()).contains(nombre) && normal(l.provincia().nombre()).contains(provincia)) {
				(l.provincia().pais() == pais ? propias : otras).add(l);
			}
		}
		// Places of other countries are returned only when the asked country has none.
		List<Localidad> halladas = propias.isEmpty() ? otras : propias;
		// List.sort is stable: names starting with the text come before those only containing it,
		// each group in file order, because a prefix match compares as false.
		halladas.sort((a, b) -> Boolean.compare(!normal(a.nombre()).startsWith(nombre), !normal(b.nombre()).startsWith(nombre)));
		return resultados(halladas, base);
	}

	/** The header with the count the parsers size their array from, then the list. */
	private static String resultados(List<Localidad> halladas, String base) {
		StringBuilder sb = new StringBuilder("<resultados><info elementos=\"" + halladas.size() + "\"/><localidades>");
		for (Localidad l : halladas) {
			resultado(sb, l, base);
		}
		return sb.append("</localidades></resultados>").toString();
	}

	private static String cercana(String lat, String lon, String base) {
		List<Localidad> cercana = new ArrayList<>();
		try {
			// Missing or unreadable coordinates throw here and leave the list empty.
			double la = Double.parseDouble(lat), lo = Double.parseDouble(lon), minimo = Double.MAX_VALUE;
			for (Localidad l : localidades) {
				// The longitude difference is scaled by cos(latitude): at 40° a degree east counts
				// about 0.77 of a degree north.
				double dx = (l.lon() - lo) * Math.cos(Math.toRadians(la)), dy = l.lat() - la;
				if (dx * dx + dy * dy < minimo) {
					minimo = dx * dx + dy * dy;
					// At most one place: only a strictly smaller distance replaces it, so ties
					// keep the first in file order.
					cercana = List.of(l);
				}
			}
		} catch (RuntimeException e) {
			// Without coordinates there is no nearest place.
		}
		return resultados(cercana, base);
	}

	private static StringBuilder resultado(StringBuilder sb, Localidad l, String base) {
		return elemento(sb, "localidad", true, "id", l.id(), "nombre", l.nombre(), "provincia", l.provincia().nombre(), "url", base + "/localidad/" + l.id(),
				"longitud", l.lon(), "latitud", l.lat(), "pais", l.provincia().pais());
	}

	private static String normal(String texto) {
		// NFD splits accented letters into letter and mark, and removing \p{M} drops the marks:
		// "Cádiz" becomes "cadiz".
		return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
	}

	//___________ tipo 2: predicción ____________

	/** Seven days from today: days 0-2 with the 24 hours, days 3-6 every 3 hours. */
	private static String prediccion(String id, long ahora) {
		Localidad l = localidad(id);
		if (l == null) {
			return "<prediccion_movil/>";
		}
		// Model run: the last 00 or 12 UTC at least 4 hours old.
		long pasada = (ahora - 4 * 3600) / 43200 * 43200;
		// salida is the run hour: at 15:00 UTC, 4 hours back is 11:00, floored to 00:00, giving 0;
		// at 17:00 it gives 12. fecha is the run in epoch seconds.
		StringBuilder sb = new StringBuilder("<prediccion_movil validez=\"3600\" servidor=\"" + ahora + "\"><prediccion salida=\"" + (pasada % 86400 / 3600) + "\" fecha=\"" + pasada + "\">");
		// Today is taken in the server's default zone, not the place's.
		LocalDate hoy = LocalDate.now();
		for (int d = 0; d < 7; d++) {
			// paso 1 gives all 24 hours for days 0 to 2, paso 3 gives hours 0, 3, ... 21 for the
			// rest.
			dia(sb, l, hoy.plusDays(d), d < 3 ? 1 : 3);
		}
		return sb.append("</prediccion></prediccion_movil>").toString();
	}

	private static void dia(StringBuilder sb, Localidad l, LocalDate fecha, int paso) {
		// Day values from its 24 hours: sums (means), minimums and maximums of each value.
		double[][] horas = new double[24][];
		double[] suma = new double[11], min = new double[11], max = new double[11];
		Arrays.fill(min, 1e9);
		Arrays.fill(max, -1e9);
		for (int h = 0; h < 24; h++) {
			horas[h] = tiempo(l, fecha.atTime(h, 0));
			for (int k = 0; k < 11; k++) {
				suma[k] += horas[h][k];
				min[k] = Math.min(min[k], horas[h][k]);
				max[k] = Math.max(max[k], horas[h][k]);
			}
		}
		int[] sol = sol(l, fecha);
		// Moon age in days since a fixed reference instant, taken at noon of the date; adding
		// LUNACION and taking % again keeps it in [0, LUNACION) when Java's % goes negative.
		double edad = ((fecha.toEpochDay() * 86400 + 43200 - 947182440) / 86400.0 % LUNACION + LUNACION) % LUNACION;
		// Moonrise moves later by the age's share of a day: a new moon rises with the sun, a
		// quarter moon (age 7.38) 360 minutes later.
		int lunaSale = sol[0] + (int) (edad / LUNACION * 1440);
		// Moonset is 745 minutes after moonrise, wrapped by hhmm; iluminada runs from 0 at new
		// moon to 100 at half a lunation, and luna_simb rounds the age to eighths with 8 folding
		// to 0.
		elemento(sb, "dia", false, "fecha", fecha.format(DateTimeFormatter.BASIC_ISO_DATE), "dia", fecha.getDayOfWeek().getValue(), "solin", hhmm(sol[0]),
				"solout", hhmm(sol[2]), "solmed", hhmm(sol[1]), "lunain", hhmm(lunaSale), "lunaout", hhmm(lunaSale + 745),
				"iluminada", decimal((1 - Math.cos(2 * Math.PI * edad / LUNACION)) * 50), "luna_simb", Math.round(edad / LUNACION * 8) % 8,
				"simb", simbolo(suma[1] / 24, max[2], (min[0] + max[0]) / 2, max[7], max[8]), "tmin", Math.round(min[0]), "tmax", Math.round(max[0]), "v_simb", (int) horas[12][4],
				"v_med", Math.round(suma[3] / 24), "v_max", Math.round(max[3] * 1.6 + 5), "lluvia", decimal(suma[2]), "pres", Math.round(suma[5] / 24),
				"humed", Math.round(suma[6] / 24), "cape", Math.round(max[7]), "cnieve", Math.round(min[9]));
		// Each hour's rain covers its paso hours, so a 3-hour entry also counts the hours it
		// skips; i stays within 0-23 because 3 divides 24.
		for (int h = 0; h < 24; h += paso) {
			double[] v = horas[h];
			double periodo = 0;
			for (int i = h; i < h + paso; i++) {
				periodo += horas[i][2];
			}
			elemento(sb, "hora", true, "h", hhmm(h * 60), "t", Math.round(v[0]), "t_dec", decimal(v[0]), "v_med", Math.round(v[3]), "v_max", Math.round(v[3] * 1.6 + 5),
					"v_simb", (int) v[4], "humed", Math.round(v[6]), "c_nieve", Math.round(v[9]), "lluvia", decimal(periodo), "pres", Math.round(v[5]),
					"simb", simbolo(v[1], v[2], v[0], v[7], v[8]), "nubosidad", Math.round(v[1]), "cape", Math.round(v[7]), "niebla", Math.round(v[8]), "s_term", Math.round(v[10]));
		}
		sb.append("</dia>");
	}

	/**
	 * The weather of a place at a local time: {temperature, cloud %, rain mm, wind km/h, wind symbol,
	 * pressure, humidity, cape, fog %, snow level m, apparent temperature}. Climate from latitude and
	 * season (milder seasons in the south), weather from smooth noise seeded by the place.
	 */
	private static double[] tiempo(Localidad l, LocalDateTime momento) {
		// Hours since the epoch, reading local time as UTC; it only serves as the noise
		// coordinate.
		double t = momento.toEpochSecond(ZoneOffset.UTC) / 3600.0;
		// Each place gets its own seed, and the added offsets select separate noise series.
		long s = l.id() * 7L;
		double lat = Math.abs(l.lat());
		// Mean temperature falls 0.4° per degree of latitude, and the seasonal cosine peaks at day
		// 15: at 40° north, 30 − 16 − 8.8 = 5.2° in mid-January, plus up to ±4° of noise.
		double media = 30 - 0.4 * lat - (l.lat() >= 0 ? 0.22 : -0.12) * lat * Math.cos(2 * Math.PI * (momento.getDayOfYear() - 15) / 365) + 4 * ruido(s + 1, t / 36);
		double nubes = limite(50 + 70 * ruido(s + 2, t / 18), 0, 100);
		// Rain needs over 75% cloud and grows toward full cover; the factor 1.2 + 1.5·noise lies
		// between −0.3 and 2.7, and max(0, …) removes the negative part.
		double lluvia = nubes > 75 ? Math.max(0, (nubes - 75) / 25 * (1.2 + 1.5 * ruido(s + 3, t / 5))) : 0;
		// The daily cycle peaks at 15:00, with amplitude 6° under clear sky and 3° under full
		// cloud.
		double temperatura = media + (6 - 3 * nubes / 100) * Math.cos(2 * Math.PI * (momento.getHour() - 15) / 24);
		double viento = limite(15 + 12 * ruido(s + 4, t / 24) + 5 * ruido(s + 5, t / 3), 0, 90);
		// Under 3 km/h the symbol is 0 (calm); otherwise (noise + 1) × 4 lies in [0, 8], and % 8
		// folds 8 onto 0, so the result is 1 to 8.
		int direccion = viento < 3 ? 0 : 1 + (int) ((ruido(s + 6, t / 48) + 1) * 4) % 8;
		double humedad = limite(45 + 0.4 * nubes - 2 * (temperatura - media) + (lluvia > 0 ? 15 : 0), 10, 100);
		double cape = lluvia > 0 && temperatura > 15 ? temperatura * 40 * nubes / 100 : 0;
		// Fog only below 10 km/h of wind: humidity 95 gives (95 − 85) × 5 = 50.
		double niebla = viento < 10 ? limite((humedad - 85) * 5, 0, 100) : 0;
		double sensacion = temperatura < 10 ? temperatura - viento / 10 : temperatura > 27 ? temperatura + (humedad - 40) / 10 : temperatura;
		// Rain is rounded to 0.1 mm, and the snow level to hundreds of metres: 5° gives (750 −
		// 300) / 100 = 4.5, rounded to 5, so 500 m; 2° and below give 0.
		return new double[] {temperatura, nubes, Math.round(lluvia * 10) / 10.0, viento, direccion, 1013 + 12 * ruido(s + 4, t / 36) - nubes / 10, humedad,
				cape, niebla, Math.max(0, Math.round((temperatura * 150 - 300) / 100) * 100), sensacion};
	}

	private static int simbolo(double nubes, double lluvia, double temperatura, double cape, double niebla) {
		// With rain of 0.1 mm or more: snow at 1° or below, sleet up to 3°, storm above 500 cape,
		// then drizzle, showers or rain, and heavy rain from 2 mm.
		if (lluvia >= 0.1) {
			return temperatura <= 1 ? (lluvia < 1 ? 12 : 13) : temperatura <= 3 ? 14 : cape > 500 ? 11 : lluvia < 0.5 ? 7 : lluvia < 2 ? (nubes < 90 ? 10 : 8) : 9;
		}
		// Dry: fog over 50% wins, else cloud cover picks 0 to 5 at 10, 30, 55, 75 and 90%.
		return niebla > 50 ? 6 : nubes < 10 ? 0 : nubes < 30 ? 1 : nubes < 55 ? 2 : nubes < 75 ? 3 : nubes < 90 ? 4 : 5;
	}

	/** Sunrise, solar noon and sunset in minutes after local midnight (NOAA approximation). */
	private static int[] sol(Localidad l, LocalDate fecha) {
		int n = fecha.getDayOfYear();
		double declinacion = Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (n + 10) / 365));
		double b = 2 * Math.PI * (n - 81) / 364;
		double ecuacion = 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
		// 720 minus 4 minutes per degree east, less the equation of time, plus the zone's offset
		// at local noon: longitude −3.7, offset 60 and equation 0 give 794.8, 13:15.
		double mediodia = 720 - 4 * l.lon() - ecuacion + l.provincia().zona().getRules().getOffset(fecha.atTime(12, 0)).getTotalSeconds() / 60.0;
		double lat = Math.toRadians(l.lat());
		// −0.833° is the standard sunrise altitude that allows for refraction and the sun's
		// radius; coseno is the cosine of the sunrise hour angle.
		double coseno = (Math.sin(Math.toRadians(-0.833)) - Math.sin(lat) * Math.sin(declinacion)) / (Math.cos(lat) * Math.cos(declinacion));
		// Clamping covers the polar cases: below −1 the half arc is 720 minutes, above 1 it is 0;
		// 4 minutes per degree of hour angle.
		double semiarco = 4 * Math.toDegrees(Math.acos(limite(coseno, -1, 1)));
		// Sunrise and sunset are clamped to 0–1439 so they stay on the same date.
		return new int[] {(int) limite(Math.round(mediodia - semiarco), 0, 1439), (int) Math.round(mediodia), (int) limite(Math.round(mediodia + semiarco), 0, 1439)};
	}

	/** Smooth noise in [-1, 1]: cosine interpolation of hashed values at whole x. */
	private static double ruido(long semilla, double x) {
		long k = (long) Math.floor(x);
		// Cosine ease from 0 at k to 1 at k + 1.
		double f = (1 - Math.cos((x - k) * Math.PI)) / 2;
		return azar(semilla, k) * (1 - f) + azar(semilla, k + 1) * f;
	}

	private static double azar(long semilla, long k) {
		// Seed and lattice point are mixed by 64-bit multiplies and xor-shifts; the top 53 bits
		// scaled by 2^-53 give [0, 1), then × 2 − 1 gives [−1, 1).
		long z = semilla * 0x9E3779B97F4A7C15L + k * 0xC2B2AE3D27D4EB4FL;
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		return ((z ^ (z >>> 31)) >>> 11) * 0x1.0p-53 * 2 - 1;
	}

	private static double limite(double valor, double minimo, double maximo) {
		return Math.max(minimo, Math.min(maximo, valor));
	}

	private static String hhmm(int minutos) {
		// floorMod wraps out-of-range minutes: 1500 gives 01:00 and −30 gives 23:30.
		minutos = Math.floorMod(minutos, 1440);
		return String.format("%02d:%02d", minutos / 60, minutos % 60);
	}

	private static String decimal(double valor) {
		// Locale.ROOT keeps a '.' decimal separator whatever the default locale.
		return String.format(Locale.ROOT, "%.1f", valor);
	}

	//___________ tipo 6: publicidad ____________

	/** The country's P line; an empty slot, or a country without a line, is off. */
	private static String publicidad(int pais) {
		// A country without a P line gets six null slots, all off.
		String[] slots = publicidad.getOrDefault(pais, new String[6]);
		String[] menu = anuncio(slots[0]), antes = anuncio(slots[1]), despues = anuncio(slots[2]), fin = anuncio(slots[3]);
		StringBuilder sb = elemento(new StringBuilder("<publicidad>"), "menu", true, "activo", menu[0], "id", menu[1], "nombre", menu[2]).append("<dias>");
		elemento(sb, "actual", true, "antes", antes[0], "id_antes", antes[1], "nombre_antes", antes[2], "tamano_antes", antes[3],
				"despues", despues[0], "id_despues", despues[1], "nombre_despues", despues[2], "tamano_despues", despues[3]);
		elemento(sb, "final", true, "activo", fin[0], "id", fin[1], "nombre", fin[2], "tamano", fin[3]).append("<bloques>");
		bloques(sb, "bloque", slots[4]).append("</bloques></dias><horas>");
		return bloques(sb, "hora", slots[5]).append("</horas></publicidad>").toString();
	}

	/** "id,nombre,tamaño" as {activo, id, nombre, tamaño}: on when given, off and empty when not. */
	private static String[] anuncio(String slot) {
		if (slot == null || slot.isEmpty()) {
			return new String[] {"0", "", "", ""};
		}
		// Limit 3 leaves any further comma in the size; copyOf pads to three with null, so "abc"
		// gives id abc with empty name and size.
		String[] c = Arrays.copyOf(slot.split(",", 3), 3);
		return new String[] {"1", c[0], c[1] == null ? "" : c[1], c[2] == null ? "" : c[2]};
	}

	/** "fila:id,nombre,tamaño;..." as one element per block, at its row. */
	private static StringBuilder bloques(StringBuilder sb, String nombre, String lista) {
		for (String bloque : lista == null || lista.isEmpty() ? new String[0] : lista.split(";")) {
			// A block without ':' has no fila[1]; the exception ends the request with 404 in
			// atender.
			String[] fila = bloque.split(":", 2), a = anuncio(fila[1]);
			elemento(sb, nombre, true, "value", fila[0], "id", a[1], "nombre", a[2], "tamano", a[3]);
		}
		return sb;
	}

	//___________ tipo 7 y 8: alertas ____________

	private static String alertas(int pais) {
		String actualizacion = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:00"));
		StringBuilder sb = new StringBuilder("<alertas>");
		for (int d = 0; d < 3; d++) {
			String fecha = LocalDate.now().plusDays(d).format(DateTimeFormatter.ofPattern("dd/MM/yyyy "));
			StringBuilder dia = new StringBuilder();
			int total = 0;
			for (Provincia provincia : provincias.values()) {
				StringBuilder lista = new StringBuilder();
				int cantidad = 0, riesgo = 0;
				for (Aviso a : avisos) {
					if (a.provincia() == provincia.id() && a.dia() == d && provincia.pais() == pais) {
						elemento(lista, "alerta", true, "fenomeno", a.fenomeno(), "riesgo", a.riesgo(), "ambito", a.ambito(), "comienzo", fecha + a.inicio(),
								"fin", fecha + a.fin(), "probabilidad", a.probabilidad(), "comentario", a.comentario(), "actualizacion", actualizacion);
						cantidad++;
						riesgo = Math.max(riesgo, a.riesgo());
					}
				}
				// Provinces without alerts are left out, and the day's cantidad sums the rest.
				if (cantidad > 0) {
					elemento(dia, "provincia", false, "id", provincia.id(), "nombre", provincia.nombre(), "cantidad", cantidad, "longitud", provincia.lon(),
							"latitud", provincia.lat(), "riesgo", riesgo).append(lista).append("</provincia>");
					total += cantidad;
				}
			}
			sb.append("<dia cantidad=\"").append(total).append("\">").append(dia).append("</dia>");
		}
		return sb.append("</alertas>").toString();
	}

	//___________ tipo 9, 10, 11: mapas, radar y satélites ____________

	/** Twelve frames 3 hours apart from the current 3-hour slot. */
	private static String mapas(String mapa, String categoria, String base) {
		// Start of the current 3-hour slot: at 14:27 this is 12:00, and twelve frames cover 36
		// hours ahead.
		LocalDateTime hora = marca(180);
		StringBuilder sb = new StringBuilder("<mapas>");
		for (int i = 0; i < 12; i++, hora = hora.plusHours(3)) {
			// Names are encoded as single path segments; dibujar decodes them back.
			elemento(sb, "mapa", true, "fecha", hora.format(DateTimeFormatter.BASIC_ISO_DATE), "hora", hhmm(hora.getHour() * 60),
					"url", base + "/imagen/mapa/" + segmento(mapa) + "/" + segmento(categoria) + "/" + sello(hora));
		}
		return sb.append("</mapas>").toString();
	}

	/** Six frames 10 minutes apart, newest (the last whole 10 minutes) first. */
	private static String radar(String radar, String base) {
		LocalDateTime hora = marca(10);
		StringBuilder sb = new StringBuilder("<radar><imagenes>");
		for (int i = 0; i < 6; i++, hora = hora.minusMinutes(10)) {
			elemento(sb, "imagen", true, "fecha", hora.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "imagen", base + "/imagen/radar/" + segmento(radar) + "/" + sello(hora));
		}
		return sb.append("</imagenes></radar>").toString();
	}

	/** Every region of the country in each type, sorted by tipo 1, 2, 3, at the last half hour. */
	private static String satelites(int pais, String base) {
		LocalDateTime hora = marca(30);
		StringBuilder sb = new StringBuilder("<satelites><lista>");
		for (int tipo = 1; tipo <= 3; tipo++) {
			for (String region : satelites.getOrDefault(pais, new String[0])) {
				// Each region appears once per type, with the type's name appended to it.
				String zona = region + " " + new String[] {"Infrarrojo", "Visible", "Vapor de agua"}[tipo - 1];
				elemento(sb, "satelite", true, "zona", zona, "imagen", base + "/imagen/satelite/" + segmento(zona) + "/" + sello(hora), "tipo", tipo);
			}
		}
		return sb.append("</lista></satelites>").toString();
	}

	/** Now, back to a whole multiple of minutos in the day. */
	private static LocalDateTime marca(int minutos) {
		LocalDateTime hora = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
		// Minutes since midnight modulo minutos are removed: 14:27 gives 14:20 for 10, 14:00 for
		// 30 and 12:00 for 180 (867 mod 180 = 147).
		return hora.minusMinutes((hora.getHour() * 60 + hora.getMinute()) % minutos);
	}

	private static String sello(LocalDateTime hora) {
		return hora.format(DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
	}

	private static String segmento(String texto) {
		// URLEncoder writes a space as '+', the form encoding; %20 is its form inside a path.
		return URLEncoder.encode(texto, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** Path clase/nombre[/categoria]/yyyyMMddHHmm: a PNG that shows what it is and its time. */
	private static byte[] dibujar(String[] partes) throws IOException {
		// Parts between the class and the stamp become the names; fewer than two parts give a
		// negative array size and the request ends with 404.
		String[] nombres = new String[partes.length - 2];
		for (int i = 1; i < partes.length - 1; i++) {
			nombres[i - 1] = URLDecoder.decode(partes[i], StandardCharsets.UTF_8);
		}
		// An unreadable stamp throws DateTimeParseException, also a 404.
		LocalDateTime hora = LocalDateTime.parse(partes[partes.length - 1], DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
		// Maps and radar are transparent overlays on the app's map; satellites are opaque.
		boolean satelite = partes[0].equals("satelite");
		BufferedImage imagen = new BufferedImage(400, 300, satelite ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = imagen.createGraphics();
		// The hue comes from the names' hash, so each map or radar keeps its colour; & 0x50FFFFFF
		// replaces the opaque alpha from HSBtoRGB with 0x50, about 31%.
		g.setColor(satelite ? new Color(20, 30, 60) : new Color(Color.HSBtoRGB(Math.floorMod(String.join("/", nombres).hashCode(), 360) / 360f, 0.8f, 0.9f) & 0x50FFFFFF, true));
		g.fillRect(0, 0, 400, 300);
		g.setColor(new Color(0, 0, 0, 170));
		g.fillRect(0, 0, 400, 44);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
		g.drawString(String.join(" · ", nombres), 8, 19);
		g.drawString(hora.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")), 8, 38);
		g.dispose();
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		ImageIO.write(imagen, "png", salida);
		return salida.toByteArray();
	}

	//___________ tipo 12: registro ____________

	private static String registro(Map<String, String> p) {
		synchronized (registros) {
			if (p.containsKey("consulta")) {
				return "<registros>" + String.join("", registros.values()) + "</registros>";
			}
			String id = p.getOrDefault("id", "");
			// A repeated id replaces its entry while LinkedHashMap keeps its first position; a
			// missing id is stored under an empty id.
			registros.put(id, elemento(new StringBuilder(), "registro", true, "id", id, "alertas", p.getOrDefault("alertas", ""), "tz", p.getOrDefault("tz", "")).toString());
			System.out.println("ServidorTiempo: " + registros.get(id));
		}
		return "<ok/>";
	}

	/** Appends an element start (or an empty element) whose attributes alternate names and values. */
	private static StringBuilder elemento(StringBuilder sb, String nombre, boolean vacio, Object... atributos) {
		// Attributes come as name/value pairs, so an odd count throws; values go through
		// String.valueOf, so numbers become text and null "null", then escaped.
		sb.append('<').append(nombre);
		for (int i = 0; i < atributos.length; i += 2) {
			sb.append(' ').append(atributos[i]).append("=\"").append(esc(String.valueOf(atributos[i + 1]))).append('"');
		}
		return sb.append(vacio ? "/>" : ">");
	}

	private static String esc(String texto) {
		// & is replaced first so the entities added after it are not escaped again.
		return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
