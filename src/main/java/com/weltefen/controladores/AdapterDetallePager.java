/*
 * Serves, as pager pages, the ListView objects the caller adds, in the order they were added. Each
 * page view is also the key object that instantiateItem returns. isViewFromObject matches the two
 * with equals, and getItemPosition reports pages no longer held so that a refresh drops them.
 */
package com.weltefen.controladores;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

public class AdapterDetallePager extends PagerAdapter {
  private final ArrayList<ListView> listasDetalles = new ArrayList<>();

  public AdapterDetallePager() {}

  public void addLista(ListView lista) {
    listasDetalles.add(lista);
  }

  public void limpia() {
    listasDetalles.clear();
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    container.addView(listasDetalles.get(position), 0);
    return listasDetalles.get(position);
  }

  @Override
  public int getCount() {
    return listasDetalles.size();
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view.equals(object);
  }

  /**
   * A page no longer in the list is dropped, and a kept page moves to its place in the list.
   */
  @Override
  public int getItemPosition(Object object) {
    final int posicion = listasDetalles.indexOf(object);
    return posicion < 0 ? POSITION_NONE : posicion;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View) object);
  }

  public final ListView getElementoLista(int indice) {
    // Returns null when empty; an index at or past the end falls back to the first page.
    return listasDetalles.isEmpty() ? null : (indice < listasDetalles.size()) ? listasDetalles.get(indice)
      : listasDetalles.get(0);
  }
}
