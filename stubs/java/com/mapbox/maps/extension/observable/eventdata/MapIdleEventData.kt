// Stand-in for the Mapbox Maps SDK v10 map-idle event data (not served by any registry): sent once
// the map has redrawn after a camera, style or size change; begin is the elapsed-realtime clock.
package com.mapbox.maps.extension.observable.eventdata

class MapIdleEventData(val begin: Long)
