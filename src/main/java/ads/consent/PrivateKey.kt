package ads.consent

/** The age modes that AlertManager stores: COPPA asks 13+, NOAD keeps the 16+ rule. */
object PrivateKey {
    /**
     * Tests also store mode 2, which neither constant names.
     */
    const val COPPA = 0
    const val NOAD = 1
}
