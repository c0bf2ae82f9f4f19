package it.selvitro.driver.ui

import it.selvitro.driver.data.DriverApi

/** Default content type for a reviews-list row: always null. */
object ReviewsItemNull : (DriverApi.DriverReview) -> Nothing? {
    /**
     * Null gives every review row the same content type for reuse.
     */
    override fun invoke(item: DriverApi.DriverReview): Nothing? = null
}
