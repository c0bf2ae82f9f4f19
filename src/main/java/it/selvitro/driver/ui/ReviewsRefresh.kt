package it.selvitro.driver.ui

import androidx.compose.runtime.MutableState

import it.selvitro.driver.data.DriverApi

/**
 * Same fetch as [loadReviews], with its last flag set to false and [refreshing] held true while
 * it runs.
 */
suspend fun refreshReviews(
    api: DriverApi,
    userMessage: (Throwable) -> String,
    isLoading: MutableState<Boolean>,
    reviews: MutableState<List<DriverApi.DriverReview>>,
    errorMessage: MutableState<String?>,
    refreshing: MutableState<Boolean>,
) {
    refreshing.value = true
    try {
        load(api, userMessage, isLoading, reviews, errorMessage, updateLoading = false)
    } finally {
        // Cleared in finally, so refreshing goes back to false even when the fetch throws or is
        // cancelled.
        refreshing.value = false
    }
}
