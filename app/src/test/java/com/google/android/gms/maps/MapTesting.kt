package com.google.android.gms.maps

import com.google.android.gms.maps.model.Marker

/** The pins the map stand-in holds (a test reads them; the real map has no such list). */
val GoogleMap.pins: List<Marker> get() = markers
