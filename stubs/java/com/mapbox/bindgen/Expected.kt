// Stand-in for Mapbox common's com.mapbox.bindgen.Expected (not served by any registry): a result
// that holds a value of type V or an error of type E. The stand-in's queries never fail.
package com.mapbox.bindgen

class Expected<E, V>(val value: V?)
