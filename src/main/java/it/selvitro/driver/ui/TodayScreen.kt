/*
 * Renders the driver's "today" screen by handing all of its work to CurrentRideScreen. It forwards
 * the live store, API, navigation, the session's driver name and the current time, and fills that
 * screen's banner slot with an update notice when version info is present. The notice shows a
 * title, the new version name and a button that opens the download link. A separate full-width
 * spinner box is offered as a loading placeholder.
 */
package it.selvitro.driver.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.model.ServiceCard
import it.selvitro.driver.R
import it.selvitro.driver.data.DriverApi
import it.selvitro.driver.data.DriverSession
import it.selvitro.driver.shell.DriverLiveStore
import it.selvitro.driver.shell.DriverNav
import it.selvitro.driver.ui.cruscotto.CurrentRideScreen
import it.selvitro.driver.ui.cruscotto.DrCard
import it.selvitro.driver.ui.cruscotto.DrSecondaryButton
import it.selvitro.driver.ui.cruscotto.LocalDr
import it.selvitro.driver.update.UpdateCheck
import java.time.Instant

/**
 * Holds no state of its own, and the caller chooses `now`, so the time shown comes from outside
 * rather than from a clock read here.
 */
@Composable
fun TodayScreen(
    session: DriverSession,
    api: DriverApi,
    nav: DriverNav,
    store: DriverLiveStore,
    now: Instant,
    updateInfo: UpdateCheck.AppVersionInfo? = null,
    onNavigate: (ServiceCard) -> Unit,
) {
    CurrentRideScreen(
        store = store,
        api = api,
        nav = nav,
        driverName = session.driverName,
        now = now,
        onNavigate = onNavigate,
        banner = {
            updateInfo?.let { UpdateBanner(it) }
        },
    )
}

@Composable
fun LoadingBox() {
    // The 240dp minimum height gives the spinner a fixed area to centre in even when the parent
    // offers no height.
    Box(Modifier.fillMaxWidth().heightIn(min = 240.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = BkColor.azure)
    }
}

@Composable
private fun UpdateBanner(info: UpdateCheck.AppVersionInfo) {
    val dr = LocalDr.current
    val context = LocalContext.current
    // The test tag lets UI tests find the banner without depending on its text.
    DrCard(modifier = Modifier.testTag("driver-update-banner")) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                stringResource(R.string.driver_update_title),
                style = TextStyle(
                    color = dr.amber,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
            // The version name fills the message's format argument, and the text is cut to two
            // lines with an ellipsis.
            Text(
                stringResource(R.string.driver_update_message, info.versionName),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(
                    color = dr.muted,
                    fontSize = 13.sp,
                ),
            )
            DrSecondaryButton(
                text = stringResource(R.string.driver_update_action),
                icon = Icons.Outlined.SystemUpdate,
                onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl))) },
            )
        }
    }
}
