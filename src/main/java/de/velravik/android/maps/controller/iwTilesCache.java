/*
 * Declares an empty public class with no fields or methods.
 */
package de.velravik.android.maps.controller;

public class iwTilesCache {
}
