package com.allator.ui.mvp;

/**
 * Restaurants tab: the places screen limited to the restaurant category.
 */
public interface RestaurantsView extends PlacesView {
}
