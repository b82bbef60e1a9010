package records

/**
 * The response a logged event belongs to; ErrorCallback's methods take it and nothing reads it yet.
 */
class ResponseRecord
