package it.selvitro.driver.ui

import it.selvitro.driver.data.DriverApi

/** Maps a list index to the caller's content type for the review at that index. */
class ReviewsItemContentTypes(
    private val contentType: (DriverApi.DriverReview) -> Any?,
    private val items: List<DriverApi.DriverReview>,
) : (Int) -> Any? {
    /**
     * An index outside items throws. Null is an accepted content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
