/*
 * Pairs a view type number with an optional payload for one grid entry.
 */
package com.jalrafen.audiobible.fragment

class DynamicMenuGridItem(val viewType: Int, val payload: Any?)
