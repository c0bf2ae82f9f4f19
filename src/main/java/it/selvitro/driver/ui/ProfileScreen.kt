package it.selvitro.driver.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.driver.BuildConfig
import it.selvitro.driver.R
import it.selvitro.driver.data.DriverApi
import it.selvitro.driver.data.DriverSession
import it.selvitro.driver.logic.CheckpointLogic
import it.selvitro.driver.logic.DebugAlarmProbe
import it.selvitro.driver.logic.DriverAlarm
import it.selvitro.driver.push.DriverAlarmNotifier
import it.selvitro.driver.push.DriverNotifications
import it.selvitro.driver.ui.cruscotto.DrAvatar
import it.selvitro.driver.ui.cruscotto.DrBackButton
import it.selvitro.driver.ui.cruscotto.DrCard
import it.selvitro.driver.ui.cruscotto.DrPrimaryButton
import it.selvitro.driver.ui.cruscotto.DrSheet
import it.selvitro.driver.ui.cruscotto.DrTheme
import it.selvitro.driver.ui.cruscotto.DrTopBar
import it.selvitro.driver.ui.cruscotto.LocalDr
import it.selvitro.driver.ui.cruscotto.LocalDrSheets
import java.text.NumberFormat
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.CancellationException

/** Media + conteggio dalle valutazioni, o null se non ce n'è nessuna (la riga
 *  mostra allora solo "Recensioni", senza numeri). */
internal fun reviewSummary(ratings: List<Double>): ReviewSummary? =
  if (ratings.isEmpty()) null else ReviewSummary(ratings.average(), ratings.size)

/** Formatta la media con UN decimale sul separatore della locale (`4.8`/`4,8`). */
internal fun formatRatingAverage(average: Double, locale: Locale): String =
  NumberFormat.getNumberInstance(locale)
    .apply { minimumFractionDigits = 1; maximumFractionDigits = 1 }
    .format(average)

/** Etichetta versione per la riga Versione: `"<versionName> (<versionCode>)"`. */
internal fun profileVersionLabel(versionName: String, versionCode: Int): String =
  "$versionName ($versionCode)"

/** Nome visualizzato di una lingua nella lingua stessa (auto-nominazione):
 *  `"it"` → `"Italiano"`, `"en"` → `"English"`. */
internal fun languageDisplayName(code: String): String {
  val locale = Locale.forLanguageTag(code)
  // Titlecase del primo carattere secondo la locale della lingua stessa.
  return locale.getDisplayLanguage(locale).replaceFirstChar { it.titlecase(locale) }
}

/** Profilo dell'autista: la pagina profilo oppure, con [showReviews], la lista
 *  delle recensioni. Il tasto indietro chiude prima la lista recensioni. */
@Composable
fun ProfileScreen(
  session: DriverSession,
  api: DriverApi,
  showReviews: Boolean,
  onShowReviews: (Boolean) -> Unit,
  onBack: () -> Unit,
  onOffice: () -> Unit,
  onLogout: () -> Unit,
) {
  val colors = LocalDr.current

  Column(
    modifier = Modifier.fillMaxSize().background(colors.bg).testTag("driver-profile"),
  ) {
    // Only the top bar gets the status bar padding. The content below consumes that inset so it is
    // not applied twice.
    Box(modifier = Modifier.statusBarsPadding()) {
      DrTopBar(
        {
          DrBackButton(
            label = stringResource(R.string.driver_back),
            tag = "driver-profile-back",
            onClick = { if (showReviews) onShowReviews(false) else onBack() },
          )
        },
        onOffice = onOffice,
      )
    }
    // La barra superiore ha già applicato l'inset della status bar: lo si
    // consuma per non ripeterlo nel contenuto.
    Box(
      modifier = Modifier.weight(1f).fillMaxWidth().consumeWindowInsets(WindowInsets.statusBars),
    ) {
      if (showReviews) {
        ReviewsScreen(api)
      } else {
        ProfileContent(
          session = session,
          api = api,
          onReviews = { onShowReviews(true) },
          onLogout = onLogout,
        )
      }
    }
  }
  // Chiave sulla vista mostrata: le icone della barra di stato si riapplicano a
  // ogni passaggio tra profilo e recensioni.
  key(showReviews) {
    // Reapplied with the current theme's isNight, so the icons contrast with the day or night
    // background.
    StatusBarIcons(colors.isNight)
  }
}

/** Pagina profilo: carica il riepilogo recensioni e lo stato degli avvisi,
 *  l'uscita passa dal foglio di conferma. */
@Composable
private fun ProfileContent(
  session: DriverSession,
  api: DriverApi,
  onReviews: () -> Unit,
  onLogout: () -> Unit,
) {
  val context = LocalContext.current
  val sheets = LocalDrSheets.current

  // Riepilogo recensioni per la riga (media + conteggio); su errore resta vuoto.
  var summary by remember { mutableStateOf<ReviewSummary?>(null) }
  // This runs each time ProfileContent enters composition. Opening the reviews list removes this
  // branch, so coming back reloads the summary and resets it to null until loaded.
  LaunchedEffect(Unit) {
    // The catch for CancellationException must come first and rethrow. Otherwise the generic catch
    // would swallow the cancellation when the screen leaves composition and write null into state.
    summary = try {
      reviewSummary(api.getReviews().reviews.map { it.rating })
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // Any other failure leaves the row as bare "Reviews" with no numbers, the same as having no
      // reviews.
      null
    }
  }

  // Stato degli avvisi, riletto a ogni ritorno in primo piano: l'autista può
  // aver cambiato le notifiche nelle impostazioni di sistema.
  var alarmState by remember { mutableStateOf(readAlarmRowState(context)) }
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  DisposableEffect(lifecycle) {
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_RESUME) alarmState = readAlarmRowState(context)
    }
    lifecycle.addObserver(observer)
    // Removing the observer on dispose stops later resumes from writing into state that no longer
    // belongs to a composition.
    onDispose { lifecycle.removeObserver(observer) }
  }

  ProfileBody(
    name = session.driverName,
    operatorName = session.operatorName,
    summary = summary,
    alarmState = alarmState,
    onReviews = onReviews,
    onLanguage = { context.openLanguageSettings() },
    onAlarms = {
      // Con il full-screen negato si apre la pagina di quel permesso,
      // altrimenti le impostazioni notifiche dell'app.
      if (alarmState == AlarmRowState.FullScreenDenied) context.openFullScreenIntentSettings()
      else context.openNotificationSettings()
    },
    onLogout = {
      sheets.show {
        // Cancel is passed as sheets::hide, but LogoutSheet ignores it once logout has started.
        LogoutSheet(onCancel = sheets::hide, onLogout = onLogout)
      }
    },
    debugRows = null,
  )
}

/** Corpo della pagina profilo. [debugRows] è uno slot facoltativo mostrato
 *  dopo il gruppo "App". */
@Composable
internal fun ProfileBody(
  name: String,
  operatorName: String,
  summary: ReviewSummary?,
  alarmState: AlarmRowState,
  onReviews: () -> Unit,
  onLanguage: () -> Unit,
  onAlarms: () -> Unit,
  onLogout: () -> Unit,
  debugRows: (@Composable () -> Unit)? = null,
) {
  val colors = LocalDr.current
  // With the column capped at 640dp, TopCenter keeps it centred on wide screens.
  Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
    Column(
      modifier = Modifier
        .widthIn(max = 640.dp) // larghezza massima su tablet
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 16.dp)
        .padding(top = 12.dp, bottom = 32.dp),
      verticalArrangement = Arrangement.spacedBy(20.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      // Card identità: avatar, nome e ruolo, poi la riga delle recensioni.
      DrCard(padding = 18.dp) {
        Column(
          verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
          Row(
            modifier = Modifier.semantics(mergeDescendants = true) { },
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            DrAvatar(name = name, size = 88.dp)
            Column(
              modifier = Modifier.weight(1f),
              verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
              Text(text = name, style = TextStyle(color = colors.ink, fontSize = 30.sp, fontWeight = FontWeight.Bold))
              Text(
                text = stringResource(R.string.driver_profile_role, operatorName),
                style = TextStyle(color = colors.muted, fontSize = 17.sp),
              )
            }
          }
          ReviewsRow(summary = summary, onOpen = onReviews)
        }
      }

      Text(
        text = stringResource(R.string.driver_profile_app),
        modifier = Modifier.padding(horizontal = 6.dp).padding(bottom = 0.dp).semantics { heading() },
        style = TextStyle(color = colors.muted, fontSize = 15.sp, fontWeight = FontWeight.Medium),
      )
      // No inner padding: each AppRow pads itself, so separators and click ripples reach the card
      // edges.
      DrCard(modifier = Modifier.padding(top = 0.dp), padding = 0.dp) {
        AppRow(
          icon = Icons.Outlined.Language,
          title = stringResource(R.string.driver_profile_language),
          tag = "driver-profile-language",
          onClick = onLanguage,
          trailing = {
            Text(
              text = languageDisplayName(stringResource(R.string.driver_language_code)),
              style = TextStyle(color = colors.muted, fontSize = 16.sp),
            )
          },
        )
        AppRow(
          icon = Icons.Outlined.Notifications,
          title = stringResource(R.string.driver_profile_alarms),
          tag = "driver-profile-alarms",
          onClick = onAlarms,
          trailing = {
            val (label, dot) = when (alarmState) {
              AlarmRowState.Active -> stringResource(R.string.driver_alarms_active) to colors.ok
              AlarmRowState.FullScreenDenied ->
                stringResource(R.string.driver_alarms_fullscreen_denied) to colors.amber
              AlarmRowState.Off -> stringResource(R.string.driver_alarms_off) to colors.danger
            }
            Row(
              horizontalArrangement = Arrangement.spacedBy(7.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              Box(modifier = Modifier.size(9.dp).background(dot, CircleShape))
              Text(text = label, style = TextStyle(color = colors.muted, fontSize = 16.sp))
            }
          },
        )
        AppRow(
          icon = Icons.Outlined.Info,
          title = stringResource(R.string.driver_profile_version),
          tag = "driver-profile-version",
          isLast = true,
          trailing = {
            Text(
              text = profileVersionLabel(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE),
              style = TextStyle(color = colors.muted, fontSize = 16.sp),
            )
          },
        )
      }

      // Slot facoltativo (banco di prova).
      debugRows?.invoke()

      // Esci: riga a larghezza piena con testo rosso, in fondo alla pagina.
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .heightIn(min = 56.dp)
          .background(colors.surface, RoundedCornerShape(20.dp))
          .border(1.dp, colors.hairline, RoundedCornerShape(20.dp))
          .clickable(role = Role.Button, onClick = onLogout)
          .testTag("driver-logout"),
        contentAlignment = Alignment.Center,
      ) {
        Text(
          text = stringResource(R.string.driver_logout),
          style = TextStyle(color = colors.danger, fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
        )
      }
    }
  }
}

/** Notifica di avviso-tappa di prova (debug): la stessa notifica dell'allarme
 *  reale, mostrata dopo 5 secondi. */
private fun scheduleDebugNotification(
  context: Context,
  phase: CheckpointLogic.Phase,
) {
  val appContext = context.applicationContext
  // Only the application context is captured, so the 5 s delay never holds on to the Activity. The
  // post is not cancelled, so it fires even if the screen is gone.
  Handler(Looper.getMainLooper()).postDelayed({
    // Instant.now() is evaluated when the callback runs, 5 s after the tap, not at scheduling
    // time.
    DriverAlarmNotifier.show(appContext, DebugAlarmProbe.alarmData(phase, Instant.now()))
  }, 5_000L)
}

/** Card "Banco di prova" con una riga per fase (In viaggio, Sul posto): un tap
 *  programma la notifica di prova. */
@Composable
private fun DebugProbeCard(onNotify: (CheckpointLogic.Phase) -> Unit) {
  val colors = LocalDr.current
  val phases = listOf(
    CheckpointLogic.Phase.Departure to "In viaggio",
    CheckpointLogic.Phase.OnLocation to "Sul posto",
  )
  DrCard(padding = 0.dp) {
    Text(
      text = "Banco di prova",
      modifier = Modifier.padding(horizontal = 16.dp).padding(top = 14.dp, bottom = 6.dp),
      style = TextStyle(color = colors.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
    )
    // Only the last phase hides its separator, matching isLast in AppRow.
    phases.forEachIndexed { index, (phase, label) ->
      AppRow(
        icon = Icons.Outlined.Notifications,
        title = "Prova notifica · $label",
        tag = "driver-debug-notify-${phase.wire}",
        isLast = index == phases.lastIndex,
        onClick = { onNotify(phase) },
        trailing = {
          Text(text = "5 s", style = TextStyle(color = colors.muted, fontSize = 16.sp))
        },
      )
    }
  }
}

/** Riga "Recensioni": riga intera cliccabile che apre la lista. A destra il
 *  riepilogo (media · stella · conteggio) se ci sono recensioni, poi la
 *  freccia; almeno 56dp di altezza. */
@Composable
private fun ReviewsRow(summary: ReviewSummary?, onOpen: () -> Unit) {
  val colors = LocalDr.current
  val shape = RoundedCornerShape(14.dp)
  // The first configured locale decides the decimal separator of the average.
  val locale = LocalConfiguration.current.locales.get(0)
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .heightIn(min = 56.dp)
      .background(colors.surface2.copy(alpha = 0.5f), shape)
      .border(1.dp, colors.hairline, shape)
      .clickable(role = Role.Button, onClick = onOpen)
      .padding(horizontal = 16.dp)
      .testTag("driver-profile-reviews"),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = stringResource(R.string.driver_profile_reviews),
      style = TextStyle(color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
    )
    // Numbers appear only with at least one review. A summary built with count 0 shows the row
    // like null does.
    if (summary != null && summary.count > 0) {
      Text(text = "·", style = TextStyle(color = colors.faint, fontSize = 16.sp))
      Text(
        text = formatRatingAverage(summary.average, locale),
        style = TextStyle(color = colors.muted, fontSize = 16.sp),
      )
      Icon(
        Icons.Filled.Star,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = colors.azure,
      )
      Text(text = "·", style = TextStyle(color = colors.faint, fontSize = 16.sp))
      Text(
        text = summary.count.toString(),
        style = TextStyle(color = colors.muted, fontSize = 16.sp),
      )
    }
    Spacer(Modifier.weight(1f))
    Icon(Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.faint)
  }
}

/** Riga del gruppo "App": icona, titolo, valore a destra; cliccabile solo
 *  quando ha un'azione, che a destra mostra anche il chevron. Separatore che
 *  rientra dopo l'icona finché non è l'ultima. */
@Composable
private fun AppRow(
  icon: ImageVector,
  title: String,
  tag: String,
  isLast: Boolean = false,
  onClick: (() -> Unit)? = null,
  trailing: @Composable () -> Unit,
) {
  val colors = LocalDr.current
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
      .testTag(tag),
  ) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 60.dp)
        .padding(horizontal = 16.dp),
      horizontalArrangement = Arrangement.spacedBy(14.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Box(modifier = Modifier.width(30.dp), contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = colors.azure)
      }
      Text(
        text = title,
        modifier = Modifier.weight(1f),
        style = TextStyle(color = colors.ink, fontSize = 18.sp, fontWeight = FontWeight.Medium),
      )
      trailing()
      if (onClick != null) {
        Icon(Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.faint)
      }
    }
    if (!isLast) {
      // 60dp = 16dp row padding + 30dp icon box + 14dp spacing, so the separator starts under the
      // title text, not under the icon.
      Box(
        modifier = Modifier.padding(start = 60.dp).fillMaxWidth().height(1.dp).background(colors.hairline),
      )
    }
  }
}

/** Mappa pura: le notifiche sono attive SOLO se l'app le può mostrare E il
 *  canale degli allarmi non è silenziato; se serve il permesso a schermo intero
 *  e non è concesso la riga lo segnala, altrimenti resta il verde "Attive". */
internal fun alarmRowState(
  notificationsEnabled: Boolean,
  alarmChannelEnabled: Boolean,
  sdkInt: Int,
  fullScreenOk: Boolean,
): AlarmRowState = when {
  // Order matters: Off wins over FullScreenDenied. With notifications or the alarm channel
  // disabled, the row never points to the full-screen permission page.
  !notificationsEnabled || !alarmChannelEnabled -> AlarmRowState.Off
  DriverAlarm.needsFullScreenPrompt(sdkInt, fullScreenOk) -> AlarmRowState.FullScreenDenied
  else -> AlarmRowState.Active
}

private fun readAlarmRowState(context: Context): AlarmRowState {
  val manager = NotificationManagerCompat.from(context)
  val channel = manager.getNotificationChannelCompat(DriverNotifications.ALARM_CHANNEL_ID)
  // A channel that does not exist yet (null) counts as enabled. Only a channel the user set to
  // importance NONE turns the row Off.
  val channelEnabled = channel == null || channel.importance != NotificationManagerCompat.IMPORTANCE_NONE
  return alarmRowState(
    notificationsEnabled = manager.areNotificationsEnabled(),
    alarmChannelEnabled = channelEnabled,
    sdkInt = Build.VERSION.SDK_INT,
    fullScreenOk = DriverAlarmNotifier.canUseFullScreen(context),
  )
}

/** Apre le impostazioni notifiche di questa app; se la pagina non si apre, si
 *  ripiega sul dettaglio dell'app. */
private fun Context.openNotificationSettings() {
  val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  // The fallback runs only if this startActivity throws. If the fallback throws too, the failure
  // is swallowed and the tap has no visible effect.
  runCatching { startActivity(intent) }
    .onFailure {
      runCatching {
        startActivity(
          Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null),
          ),
        )
      }
    }
}

/** Android 14+: apre il permesso per-app delle notifiche a schermo intero.
 *  Sotto API 34 non fa nulla. */
private fun Context.openFullScreenIntentSettings() {
  // Below API 34 the function returns without opening anything.
  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
  val intent = Intent(
    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
    Uri.parse("package:$packageName"),
  ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  // A failure to open the page is ignored, with no fallback.
  runCatching { startActivity(intent) }
}

/** Android 13+ (33): la schermata "Lingua dell'app" di questa app; prima di
 *  Android 13 le impostazioni di lingua di sistema. */
private fun Context.openLanguageSettings() {
  val packageUri = Uri.fromParts("package", packageName, null)
  // ACTION_APP_LOCALE_SETTINGS exists from API 33. Older versions open the system-wide language
  // settings instead.
  val primary = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    Intent(Settings.ACTION_APP_LOCALE_SETTINGS, packageUri)
  } else {
    Intent(Settings.ACTION_LOCALE_SETTINGS)
  }
  runCatching { startActivity(primary) }
    .onFailure {
      // Se la schermata non si apre si atterra sul dettaglio dell'app.
      runCatching {
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri))
      }
    }
}

/** Foglio di conferma uscita. Dopo il tap su Esci il pulsante mostra il
 *  caricamento e Annulla non chiude più il foglio. */
@Composable
private fun LogoutSheet(onCancel: () -> Unit, onLogout: () -> Unit) {
  val colors = LocalDr.current
  // Impedisce un secondo logout e l'annullamento a logout già avviato.
  var started by remember { mutableStateOf(false) }
  DrSheet(
    title = stringResource(R.string.driver_logout_title),
    cancel = stringResource(R.string.driver_ride_cancel),
    onCancel = { if (!started) onCancel() },
    content = {
      Text(
        text = stringResource(R.string.driver_logout_message),
        style = TextStyle(color = colors.muted, fontSize = 15.sp),
      )
    },
    primary = {
      DrPrimaryButton(
        text = stringResource(R.string.driver_logout),
        modifier = Modifier.testTag("driver-logout-confirm"),
        enabled = true,
        loading = started,
        onClick = {
          if (!started) {
            // Set before onLogout runs, so a second tap in the same frame or a recomposition
            // cannot start logout twice.
            started = true
            onLogout()
          }
        },
      )
    },
  )
}

// Anteprime giorno/notte del profilo.
@Composable
private fun PreviewProfile(dark: Boolean) {
  DrTheme(dark = dark) {
    ProfileBody(
      name = "Autista Demo",
      operatorName = "Operatore Demo",
      summary = ReviewSummary(average = 4.8, count = 42),
      alarmState = AlarmRowState.Active,
      onReviews = {},
      onLanguage = {},
      onAlarms = {},
      onLogout = {},
    )
  }
}

/**
 * Day and night previews render ProfileBody only, with fixed data and no calls to DriverApi or
 * system settings.
 */
@Preview(name = "Day", showBackground = true)
@Composable
private fun ProfileDayPreview() = PreviewProfile(dark = false)

@Preview(name = "Night", showBackground = true)
@Composable
private fun ProfileNightPreview() = PreviewProfile(dark = true)
