/*
 * Marker annotation for classes, kept only in source and dropped during compilation.
 */
package app.markers

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.CLASS)
annotation class SourceMarker
