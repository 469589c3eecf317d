package com.weltefen.utiles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.weltefen.controladores.ActivityMapasAbstract;

/**
 * Imagen del mapa que se amplía con dos dedos y se desplaza con uno. La transformación se aplica
 * a todo el dibujo, fondo (mapa del país) e imagen (capa del tiempo), para que sigan encajando.
 */
@SuppressLint("ClickableViewAccessibility")
public class TouchImageView extends ImageView {

	private static final float ESCALA_MAXIMA = 4f;
	private final Matrix matriz = new Matrix();
	private final ScaleGestureDetector detectorEscala;
	private float escala = 1f;
	private float ultimoX, ultimoY;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detectorEscala = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The scale is kept within [1, 4], and factor is the step actually applied. At 3.5
				// with a gesture factor of 1.5, nueva is 4 and factor is about 1.14.
				float nueva = Math.max(1f, Math.min(escala * detector.getScaleFactor(), ESCALA_MAXIMA));
				float factor = nueva / escala;
				escala = nueva;
				// Scaling about the focus keeps the point between the fingers fixed. ajustaLimites
				// then closes any gap left at the edges.
				matriz.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				ajustaLimites();
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, so a pinch is tracked even in the cases the switch
		// ignores.
		detectorEscala.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Mientras se toca el mapa el panel lateral no se desliza.
			((ActivityMapasAbstract) getContext()).touchMode(false);
			ultimoX = event.getX();
			ultimoY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Panning happens only with one finger and no pinch in progress. The last position is
			// updated anyway, so the next move does not jump.
			if (!detectorEscala.isInProgress() && event.getPointerCount() == 1) {
				matriz.postTranslate(event.getX() - ultimoX, event.getY() - ultimoY);
				ajustaLimites();
			}
			ultimoX = event.getX();
			ultimoY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Se sigue desde el dedo que queda.
			int queda = (event.getActionIndex() == 0) ? 1 : 0;
			// If the pointer at index 0 lifts, index 1 remains; any other lift leaves index 0.
			ultimoX = event.getX(queda);
			ultimoY = event.getY(queda);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			((ActivityMapasAbstract) getContext()).touchMode(true);
			break;
		}
		// The event is always consumed, so the following moves and the up event keep arriving
		// here.
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		canvas.clipRect(0, 0, getWidth(), getHeight());
		// Applying the matrix around super.draw moves background and image together. The clip
		// keeps the enlarged drawing inside the view's bounds.
		canvas.concat(matriz);
		super.draw(canvas);
		canvas.restore();
	}

	/**
	 * Vuelve a mostrar la imagen entera.
	 */
	public void resetCurrent() {
		matriz.reset();
		escala = 1f;
		invalidate();
	}

	/**
	 * Impide que el dibujo deje huecos dentro de la vista.
	 */
	private void ajustaLimites() {
		// The view's rectangle mapped through the matrix is the drawn area, never smaller than the
		// view at scale 1 or more. At width 400, scale 2 and left at 50, dx is -50.
		RectF dibujo = new RectF(0, 0, getWidth(), getHeight());
		matriz.mapRect(dibujo);
		float dx = 0, dy = 0;
		if (dibujo.left > 0) {
			dx = -dibujo.left;
		} else if (dibujo.right < getWidth()) {
			dx = getWidth() - dibujo.right;
		}
		if (dibujo.top > 0) {
			dy = -dibujo.top;
		} else if (dibujo.bottom < getHeight()) {
			dy = getHeight() - dibujo.bottom;
		}
		matriz.postTranslate(dx, dy);
		invalidate();
	}

}
