package com.selvivan.http

data class GMServerData(
    val useMainServer: Boolean,
    val alternativeServer: String?,
    val basicAuthPassword: String?
) {

    /**
     * The main server, or the alternative one when useMainServer is off and one is set.
     */
    val baseUrl: String
        get() = alternativeServer?.takeUnless { useMainServer } ?: MAIN_SERVER

    companion object {
        const val MAIN_SERVER = "https://selvivan.com/"
    }
}
