package it.selvitro.driver.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import it.selvitro.driver.data.DriverApi

/** Item content for the reviews list: one [ReviewCard] per review. */
@Composable
fun LazyItemScope.ReviewItemContent(items: List<DriverApi.DriverReview>, index: Int) {
    // Indexes directly, so items must be the list the lazy list was sized from.
    val review = items[index]
    ReviewCard(review)
}
