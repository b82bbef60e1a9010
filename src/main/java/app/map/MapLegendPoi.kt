package app.map

/**
 * Remote setting map_legend_poi_json: a kind of point of interest shown in the map's legend.
 */
data class MapLegendPoi(val type: String? = null, val title: String? = null, val icon: String? = null)
