/*
 * Gives composables a function that turns a Throwable into a localized message: six strings are
 * resolved from resources and passed with the error to userMessage.
 */
package it.selvitro.driver.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import it.selvitro.driver.R
import it.selvitro.driver.data.UserMessageStrings
import it.selvitro.driver.data.userMessage

@Composable
fun rememberUserMessage(): (Throwable) -> String {
    val strings = UserMessageStrings(
        unauthorized = stringResource(R.string.driver_ride_error_session),
        offline = stringResource(R.string.driver_error_offline),
        generic = stringResource(R.string.driver_error_generic),
        invalidCredentials = stringResource(R.string.driver_error_invalid_credentials),
        notFound = stringResource(R.string.driver_error_not_found),
        serverError = stringResource(R.string.driver_error_server),
    )
    // remember rebuilds the lambda only when the newly resolved strings are not equal to the
    // stored ones, so a configuration change that alters any text produces a fresh lambda.
    return remember(strings) {
        { error ->
            userMessage(error, strings)
        }
    }
}
