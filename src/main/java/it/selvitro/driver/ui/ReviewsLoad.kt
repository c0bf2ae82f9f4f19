package it.selvitro.driver.ui

import androidx.compose.runtime.MutableState

import it.selvitro.driver.data.DriverApi

/**
 * Fetches the reviews into the caller's State, leaving the loader's last flag at its default.
 * See [refreshReviews] for the variant that flips `refreshing` around the fetch.
 */
suspend fun loadReviews(
    api: DriverApi,
    userMessage: (Throwable) -> String,
    isLoading: MutableState<Boolean>,
    reviews: MutableState<List<DriverApi.DriverReview>>,
    errorMessage: MutableState<String?>,
) = load(api, userMessage, isLoading, reviews, errorMessage)
