package com.weltefen.utiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.weltefen.controladores.AplicacionAbstract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Caché en disco de los fotogramas de los mapas, en una carpeta de los ficheros de la aplicación.
 * Si se pasa del tamaño máximo se borran los ficheros más antiguos.
 */
public final class ImagenesCacheadas {

	private final long tamanoMaximo;
	private final Bitmap.CompressFormat formato;
	private final int calidad;
	/** Carpeta de la caché */
	private final File mDiskCache;
	private final boolean seCachean;

	public ImagenesCacheadas(long tamanoMaximo, Bitmap.CompressFormat formato, int calidad) {
		this.tamanoMaximo = tamanoMaximo;
		this.formato = formato;
		this.calidad = calidad;
		mDiskCache = new File(AplicacionAbstract.getYo().getFilesDir(), "ImagenesCacheadas");
		// False when the folder neither exists nor could be created. put still calls mkdirs on
		// every write.
		seCachean = mDiskCache.isDirectory() || mDiskCache.mkdirs();
	}

	public void put(String clave, Bitmap imagen) throws IOException {
		// Tras clearCache y borrar la carpeta se vuelve a crear.
		mDiskCache.mkdirs();
		// Se escribe aparte y se renombra, para que nadie lea un fichero a medias.
		File temporal = new File(mDiskCache, clave + ".tmp");
		FileOutputStream salida = new FileOutputStream(temporal);
		try {
			imagen.compress(formato, calidad, salida);
		} finally {
			salida.close();
		}
		temporal.renameTo(new File(mDiskCache, clave));
		// Trimming runs after each write, so the new file counts toward the limit. As the newest
		// file, it is removed only when it alone is over the limit.
		ajustaTamano();
	}

	public boolean containsKey(String clave) {
		return new File(mDiskCache, clave).exists();
	}

	public Bitmap getBitmap(String clave) {
		// decodeFile returns null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(new File(mDiskCache, clave).getPath());
	}

	public boolean isSeCachean() {
		return seCachean;
	}

	public File getmDiskCache() {
		return mDiskCache;
	}

	public void clearCache() {
		// Only the files are deleted and the folder stays. listFiles is null when the folder is
		// missing, hence the check.
		File[] ficheros = mDiskCache.listFiles();
		if (ficheros != null) {
			for (File fichero : ficheros) {
				fichero.delete();
			}
		}
	}

	public File getDirectory() {
		return mDiskCache;
	}

	/**
	 * Borra los ficheros más antiguos mientras la carpeta pase del tamaño máximo.
	 */
	private void ajustaTamano() {
		File[] ficheros = mDiskCache.listFiles();
		if (ficheros != null) {
			long total = 0;
			for (File fichero : ficheros) {
				total += fichero.length();
			}
			// Sizes are summed once from a single listing. Each pass removes the oldest file still
			// present. With a 100 KB limit and files of 60, 50 and 30 KB, oldest first, deleting
			// the 60 KB file leaves 80 KB and ends the loop.
			while (total > tamanoMaximo) {
				File antiguo = null;
				for (File fichero : ficheros) {
					// exists() skips files deleted in earlier passes, because the array is never
					// listed again.
					if (fichero.exists() && (antiguo == null || fichero.lastModified() < antiguo.lastModified())) {
						antiguo = fichero;
					}
				}
				total -= antiguo.length();
				antiguo.delete();
			}
		}
	}

}
