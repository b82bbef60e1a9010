package terms.accept

/**
 * The documents screen shown: both documents with one accept, or each on its own.
 */
enum class Screen {
    DEFAULT_DOCUMENTS_SCREEN,
    TERMS_AND_CONDITIONS_SCREEN,
    PRIVACY_POLICY_SCREEN
}
