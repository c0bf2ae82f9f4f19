/*
 * Shows the driver's reviews from api.getReviews in a centred list with pull-to-refresh, a loading
 * state, an error state with retry, and an empty state. ReviewsScreen creates the MutableState
 * holders for loading, list, error and refresh, and passes them to loadReviews and refreshReviews.
 * Those write the results back, and the list recomposes from them. load fills those holders from a
 * single request: on success it replaces the list and clears the error, and on failure it stores a
 * user-facing message and leaves the list as it was. ReviewCard draws a single review, and
 * reviewDate formats its creation timestamp.
 */
package it.selvitro.driver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.driver.R
import it.selvitro.driver.data.DriverApi
import it.selvitro.driver.ui.cruscotto.DrCard
import it.selvitro.driver.ui.cruscotto.DrKicker
import it.selvitro.driver.ui.cruscotto.DrPill
import it.selvitro.driver.ui.cruscotto.DrSecondaryButton
import it.selvitro.driver.ui.cruscotto.DrTone
import it.selvitro.driver.ui.cruscotto.LocalDr

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Legge le recensioni in [reviews]; un errore va in [errorMessage] (la lista resta com'era).
 * Con [updateLoading] tiene [isLoading] a `true` durante la lettura.
 */
internal suspend fun load(
    api: DriverApi,
    userMessage: (Throwable) -> String,
    isLoading: MutableState<Boolean>,
    reviews: MutableState<List<DriverApi.DriverReview>>,
    errorMessage: MutableState<String?>,
    updateLoading: Boolean = true,
) {
    // With updateLoading false, isLoading is never touched. Since isLoading true replaces the
    // whole list with the loading item, a caller can read without blanking content already shown.
    if (updateLoading) isLoading.value = true
    try {
        // The error is cleared only after the list has been replaced, so a success after a failure
        // removes the error message.
        reviews.value = api.getReviews().reviews
        errorMessage.value = null
    } catch (e: CancellationException) {
        // Rethrown so that cancellation, for example when the screen leaves composition, is not
        // recorded as an error.
        throw e
    } catch (e: Exception) {
        // The old list is kept in state, but the screen shows the error before checking the list,
        // so it stays hidden until errorMessage is cleared.
        errorMessage.value = userMessage(e)
    } finally {
        // In finally, so the flag is reset on success, on failure and on cancellation alike.
        if (updateLoading) isLoading.value = false
    }
}

/** Lista delle recensioni dell'autista, con pull-to-refresh, stato vuoto e d'errore. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReviewsScreen(api: DriverApi) {
    val colors = LocalDr.current
    val userMessage = rememberUserMessage()
    // Starts true, so the first frame shows the loading item rather than the empty state before
    // any request returns.
    val isLoading = remember { mutableStateOf(true) }
    val reviews = remember { mutableStateOf(emptyList<DriverApi.DriverReview>()) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Drives only the pull-to-refresh indicator. Of the two calls shown, only refreshReviews
    // receives it.
    val refreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on Unit: the first load runs once each time the screen enters composition.
    LaunchedEffect(Unit) { loadReviews(api, userMessage, isLoading, reviews, errorMessage) }

    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = { scope.launch { refreshReviews(api, userMessage, isLoading, reviews, errorMessage, refreshing) } },
        modifier = Modifier.fillMaxSize().background(colors.bg).testTag("driver-reviews"),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Reading the state value here makes the list recompose whenever a load replaces it.
        val list = reviews.value
        LazyColumn(
            Modifier.widthIn(max = 640.dp).fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item(key = "title") {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        stringResource(R.string.driver_reviews_label),
                        Modifier.semantics { heading() },
                        style = TextStyle(color = colors.ink, fontSize = 34.sp, fontWeight = FontWeight.Bold),
                    )
                    Text(
                        stringResource(R.string.driver_reviews_owner_note),
                        style = TextStyle(color = colors.muted, fontSize = 15.sp),
                    )
                }
            }
            val error = errorMessage.value
            // Order matters: loading wins over an error, so during a retry that sets isLoading the
            // error item gives way to the loading box. An error then wins over both the empty and
            // the filled list.
            when {
                isLoading.value -> item(key = "loading") { LoadingBox() }
                error != null -> item(key = "error") {
                    Column(
                        Modifier.fillMaxWidth().heightIn(min = 200.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
                    ) {
                        Text(stringResource(R.string.driver_reviews_load_error), style = TextStyle(color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold))
                        Text(error, style = TextStyle(color = colors.muted, fontSize = 14.sp))
                        DrSecondaryButton(
                            text = stringResource(R.string.driver_retry),
                            icon = Icons.Filled.Refresh,
                            onClick = { scope.launch { loadReviews(api, userMessage, isLoading, reviews, errorMessage) } },
                            modifier = Modifier.widthIn(max = 220.dp),
                        )
                    }
                }
                list.isEmpty() -> item(key = "empty") {
                    Column(
                        Modifier.fillMaxWidth().heightIn(min = 200.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
                    ) {
                        Text(stringResource(R.string.driver_reviews_none), style = TextStyle(color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold))
                        Text(stringResource(R.string.driver_reviews_empty_message), style = TextStyle(color = colors.muted, fontSize = 15.sp))
                    }
                }
                else -> items(
                    count = list.size,
                    key = ReviewsItemKeys({ it.id }, list),
                    contentType = ReviewsItemContentTypes(ReviewsItemNull, list),
                ) { index -> ReviewItemContent(list, index) }
            }
        }
    }
}

/** Card di una recensione: ospite, stelle, data, commento, tratta, risposta dell'azienda. */
@Composable
fun ReviewCard(review: DriverApi.DriverReview) {
    val colors = LocalDr.current
    // The configuration's first locale is preferred, with the JVM default used only when it
    // returns null.
    val locale = LocalConfiguration.current.locales[0] ?: Locale.getDefault()
    // The rating is put into a single accessibility string and set on the star row below, in place
    // of the five icons.
    val stars = stringResource(R.string.driver_reviews_rating_a11y, formatRatingAverage(review.rating, locale))
    DrCard(modifier = Modifier.testTag("driver-review-${review.id}"), padding = 16.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A blank guest name shows the generic guest label instead.
                Text(
                    review.guestName.ifBlank { stringResource(R.string.driver_reviews_guest) },
                    Modifier.weight(1f),
                    style = TextStyle(color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
                )
                Text(reviewDate(review.createdAt, locale), style = TextStyle(color = colors.faint, fontSize = 14.sp))
            }
            // clearAndSetSemantics replaces everything inside the row with the stars description,
            // so the not-public pill in this row is not read out on its own.
            Row(
                Modifier.clearAndSetSemantics { contentDescription = stars },
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Stelle piene fino al voto arrotondato, le altre spente.
                for (i in 1..5) {
                    // roundToInt rounds halves upward: 4.5 fills 5 stars, 4.4 fills 4, and
                    // anything below 0.5 fills none. Values above 5 still fill all five.
                    Icon(
                        Icons.Filled.Star,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = if (i <= review.rating.roundToInt()) colors.azure else colors.hairline,
                    )
                }
                // Only reviews with isPublic false get the amber pill, set after a small gap from
                // the stars.
                if (!review.isPublic) {
                    Spacer(Modifier.size(6.dp))
                    DrPill(text = stringResource(R.string.driver_reviews_not_public), tone = DrTone.Amber, compact = true)
                }
            }
            // isNullOrBlank covers both null and whitespace-only comments. Its contract lets the
            // else branch use comment as a non-null String.
            if (review.comment.isNullOrBlank()) {
                Text(
                    stringResource(R.string.driver_reviews_no_comment),
                    style = TextStyle(color = colors.faint, fontSize = 15.sp, fontStyle = FontStyle.Italic),
                )
            } else {
                Text(review.comment, style = TextStyle(color = colors.ink, fontSize = 16.sp))
            }
            // Route and company reply are drawn only when present. The reply goes in its own
            // tinted box under a kicker.
            review.route?.let { Text(it, style = TextStyle(color = colors.muted, fontSize = 14.sp)) }
            review.reply?.let { reply ->
                Column(
                    Modifier.fillMaxWidth().background(colors.surface2, RoundedCornerShape(12.dp)).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    DrKicker(stringResource(R.string.driver_reviews_company_reply), tint = colors.azure)
                    Text(reply, style = TextStyle(color = colors.ink, fontSize = 15.sp))
                }
            }
        }
    }
}

/** Data della recensione nel formato medio della locale; un valore non ISO resta com'è. */
private fun reviewDate(iso: String, locale: Locale): String =
    runCatching {
        // Instant.parse accepts only ISO-8601 instants with an offset or Z. The instant is shifted
        // to the device's zone and printed in the locale's medium date style. Any parse failure
        // falls back to the original string.
        Instant.parse(iso).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale))
    }.getOrDefault(iso)
