package engine

/**
 * Base of the SDK's search engines.
 */
open class BaseSearchEngine
