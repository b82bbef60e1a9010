// Stand-in for the Mapbox Maps SDK v10 rendered-feature query types (not served by any registry).
package com.mapbox.maps

import com.mapbox.geojson.Feature
import com.mapbox.maps.extension.style.expressions.generated.Expression

class RenderedQueryGeometry(val screenCoordinate: ScreenCoordinate)

/**
 * Null layerIds queries every layer; a filter keeps only the features it evaluates true for.
 */
class RenderedQueryOptions(val layerIds: List<String>?, val filter: Expression?)

class QueriedFeature(val feature: Feature)
