/*
 * Performs HTTP GET requests through URLConnection and returns the raw stream, the parsed XML root
 * node, a Drawable or a Bitmap. Failures are logged and turned into null results, never thrown to
 * callers. peticionGET also tells Configuracion whether the last connect attempt timed out. For
 * URLs containing "tipo=2" it also passes the server's date header to Configuracion.
 */
package com.weltefen.utiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public final class PeticionURL{
	
	/**
	 * Returns null when the URL text contains "null", when the request yields no stream, or when
	 * parsing fails; the stream is closed after parsing.
	 */
	public static final Node peticionXMLInterpretada(String url){
		Node xml = null;
		if(!url.contains("null")){
			InputStream mensaje = peticionGET(url);	
			if(mensaje!=null){
				xml = interpretarXML(mensaje);	
				try{ mensaje.close(); }catch(IOException e){}
			}
		}
		return xml;
	}
	
	/**
	 * The URL doubles as the source name given to the Drawable; the stream is closed once decoding
	 * finishes.
	 */
	public static final Drawable peticionDrawable(String url){
		Drawable dibujo = null;
		InputStream im = peticionGET(url);
		if(im!=null){
			dibujo = Drawable.createFromStream(im, url);
			try{ im.close(); }catch(IOException e){}
		}
		return dibujo;
	}
	
	public static final InputStream peticionGET(String url){	
		return peticionGET(url, false);
	}
	
	public static final InputStream peticionGET(String url,boolean cache){	
		return peticionGET(url, cache, -1);
	}
	
	/**
	 * Only the connect timeout is set. A negative conexionTimeout selects 10 000 ms, and any other
	 * value is passed through, so 0 means no limit.
	 */
	public static final InputStream peticionGET(String url,boolean cache,int conexionTimeout){	
		InputStream mensaje =null;
		try {   
			URL peticion = new URL(url);
			URLConnection conexion = peticion.openConnection();
			if(cache){
				conexion.setUseCaches(true);
			}
			if(conexionTimeout<0){
				conexion.setConnectTimeout(10000);//10seg
			}else{
				conexion.setConnectTimeout(conexionTimeout);
			}
			if(url.contains("tipo=2")){
				// Reading a header field makes the connection connect, so a connect timeout can
				// surface here as well as at getInputStream.
				Configuracion.setHeader(conexion.getHeaderField("date"));
			}
			mensaje = conexion.getInputStream();
		}catch(SocketTimeoutException ex){ 
			ex.printStackTrace();
			Configuracion.setAvisoConexionLenta(true);
			return mensaje;
		}   
		catch(ClientProtocolException e){   
			e.printStackTrace();   
			return mensaje;
		}   
		catch(IOException E){   
			E.printStackTrace();   
			return mensaje;
		}   
		catch(ParseException pE){   
			pE.printStackTrace();   
			return mensaje;
		}catch(Exception e){
			e.printStackTrace();
			return mensaje;
		}	
		Configuracion.setAvisoConexionLenta(false);
		return mensaje;   
	}


	/**
	 * Catches OutOfMemoryError from decoding and returns null. The stream is closed on every path.
	 */
	public static final Bitmap peticionBitmap(String url){
		// Asks for a garbage collection before the bitmap is allocated.
		System.gc();
		InputStream mensaje =null;
		Bitmap icono = null;  
		try {   
			URL peticion = new URL(url);   
			// If getContent returns something other than an InputStream, the cast throws and the
			// general catch yields null.
			mensaje = (InputStream) peticion.getContent();
			icono= BitmapFactory.decodeStream(mensaje);
		}   
		catch(ClientProtocolException e){   
			e.printStackTrace();   
		}   
		catch(IOException E){   
			E.printStackTrace();   
		}   
		catch(ParseException pE){   
			pE.printStackTrace();   
		}catch(Exception e){
			e.printStackTrace();
		}catch(OutOfMemoryError error){
			error.printStackTrace();
		}finally{
			if(mensaje!=null) try{ mensaje.close(); }catch(IOException e){}
		}
		return icono;   
	}

	public static final Node interpretarXML(InputStream mensaje){
		Node estructura= null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setIgnoringElementContentWhitespace(true);  
			dbf.setExpandEntityReferences(true);  
			// No se resuelven entidades externas (si el analizador lo admite)
			try{
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			}catch(ParserConfigurationException ignorada){
			}
			try{
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}catch(ParserConfigurationException ignorada){
			}
			DocumentBuilder db = dbf.newDocumentBuilder(); 
			try{
				Document document = db.parse(mensaje);
				// Returns the document's first child, which is the root element unless a comment
				// or processing instruction comes before it.
				estructura = document.getFirstChild();
			}catch(DOMException error){
				//Documento no válido: se devuelve null
			}catch(ArrayIndexOutOfBoundsException array){
				//Documento no válido: se devuelve null
			}
		} catch (ParserConfigurationException e) {
			estructura = null;
		} catch (SAXException e) {
			estructura = null;
		} catch (IOException e) {
			estructura = null;
		}
		return estructura;
	}
	
}
