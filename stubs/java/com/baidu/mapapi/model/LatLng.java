/* Stand-in for the Baidu map SDK (not served): a type only; nothing uses its fields. */
package com.baidu.mapapi.model;

/**
 * Empty here, unlike the Baidu LatLng, which holds latitude and longitude.
 */
public class LatLng {
}
