package search

/**
 * A running search; cancel drops its answer.
 */
interface SearchTask : SearchCancelable
