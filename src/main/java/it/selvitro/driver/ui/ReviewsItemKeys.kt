package it.selvitro.driver.ui

import it.selvitro.driver.data.DriverApi

/** Maps a list index to the caller's key for the review at that index. */
class ReviewsItemKeys(
    private val key: (DriverApi.DriverReview) -> Any,
    private val items: List<DriverApi.DriverReview>,
) : (Int) -> Any {
    /**
     * The index must lie within items. Lazy-list keys must stay unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
