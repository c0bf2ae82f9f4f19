package it.selvitro.driver.data

import kotlinx.serialization.Serializable

class DriverApi(
) {

    /**
     * Property names become serialized keys, so renaming one changes the body.
     */
    @Serializable
    private data class CloseRideBody(val outcome: String, val method: String?, val note: String?)

}
