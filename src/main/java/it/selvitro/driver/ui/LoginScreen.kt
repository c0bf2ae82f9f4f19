/*
 * Renders the driver sign-in screen and runs the login call. LoginScreen owns the phone, PIN,
 * loading and error state, builds one submit action, and passes values and setters down to the
 * stateless LoginBody, which draws the fields, the error banner and LoginButton. loginCanSubmit is
 * the one gate for both the submit action and the button's enabled flag, so the keyboard's Go key
 * and a tap follow the same rule. A submit clears focus and any old error, sets loading, calls
 * DriverSession.login in a coroutine, and turns any non-cancellation exception into banner text.
 */
package it.selvitro.driver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.StatusBarIcons
import it.selvitro.driver.R
import it.selvitro.driver.data.DriverSession
import it.selvitro.driver.ui.cruscotto.DrBrandPlate
import it.selvitro.driver.ui.cruscotto.DrBrandSize
import it.selvitro.driver.ui.cruscotto.DrField
import it.selvitro.driver.ui.cruscotto.DrTheme
import it.selvitro.driver.ui.cruscotto.LocalDr

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * A driver can submit once they typed a plausible phone (≥9 digits once formatting is
 * stripped) and a PIN of at least four characters — and only if we aren't already in flight.
 */
fun loginCanSubmit(phone: String, pin: String, isLoading: Boolean): Boolean {
    // Counting digits anywhere in the string ignores spaces, plus signs and dashes: "+39 333 123
    // 4567" gives 12 digits and passes, while "333 12" gives 5 and is rejected.
    val digits = phone.count { it.isDigit() }
    // PIN length counts every character as typed, before any trimming.
    return digits >= 9 && pin.length >= 4 && !isLoading
}

/**
 * Sign-in screen. The PIN field is obscured; errors thrown by [DriverSession.login] are
 * turned into text via [rememberUserMessage].
 */
@Composable
fun LoginScreen(
    session: DriverSession,
    modifier: Modifier = Modifier,
) {
    // userMessage maps an exception to display text; it is also a key of the remember below, so a
    // new instance rebuilds submit.
    val userMessage = rememberUserMessage()
    var phone by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    // Null means no banner; a string is shown in LoginBody's danger row.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // This scope is cancelled when LoginScreen leaves composition, which cancels a running login
    // and sends it to the CancellationException branch.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

    // Chooses status bar icon style from the theme's night flag on each composition.
    StatusBarIcons(LocalDr.current.isNight)

    // Reads the current field state when invoked, so it only depends on these keys.
    val submit: () -> Unit =
        remember(focusManager, scope, session, userMessage) {
            // The delegated properties are read through their MutableState holders, so this
            // lambda, though kept across recompositions, still sees the latest phone, pin and
            // isLoading.
            fun() {
                // The gate is repeated here because the PIN field's Go action calls submit even
                // when the button is disabled.
                if (!loginCanSubmit(phone, pin, isLoading)) return
                // Clearing focus hides the keyboard while the request runs.
                focusManager.clearFocus()
                // Resetting the error first keeps a retry from showing the previous failure's
                // text.
                errorMessage = null
                // Loading is set synchronously, before the coroutine starts, so a second quick tap
                // already fails loginCanSubmit.
                isLoading = true
                scope.launch {
                    try {
                        // Leading and trailing spaces are stripped from both values before they
                        // are sent.
                        session.login(phone.trim(), pin.trim())
                    } catch (e: CancellationException) {
                        // Rethrown so cancellation propagates instead of being shown as a login
                        // error.
                        throw e
                    } catch (e: Exception) {
                        // Any other failure becomes the banner text; on success no state here
                        // changes apart from loading.
                        errorMessage = userMessage(e)
                    } finally {
                        // Runs on success, failure and cancellation alike, so the spinner is
                        // cleared on every outcome.
                        isLoading = false
                    }
                }
            }
        }

    // LoginBody holds no state of its own; every value and change comes through these parameters.
    LoginBody(
        phone = phone,
        onPhone = { phone = it },
        pin = pin,
        onPin = { pin = it },
        isLoading = isLoading,
        errorMessage = errorMessage,
        onSubmit = submit,
        modifier = modifier,
    )
}

/**
 * Stateless layout: a scrolling column with the brand plate, title, phone and PIN fields, an
 * optional error banner and the submit button.
 */
@Composable
internal fun LoginBody(
    phone: String,
    onPhone: (String) -> Unit,
    pin: String,
    onPin: (String) -> Unit,
    isLoading: Boolean,
    errorMessage: String?,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Palette from the Dr theme composition local.
    val colors = LocalDr.current

    // imePadding shrinks the box when the keyboard opens, so the scrolling column can bring the
    // fields above it.
    Box(
        modifier = modifier.fillMaxSize().background(colors.bg).imePadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Everything scrolls as one column.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .padding(horizontal = 24.dp)
                .padding(bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Brand plate, then the title.
            Box(modifier = Modifier.padding(top = 72.dp), contentAlignment = Alignment.TopStart) {
                // Hero size of the brand plate.
                DrBrandPlate(size = DrBrandSize.Hero)
            }
            // Same string as the button label; heading semantics lets screen readers jump straight
            // to it.
            Text(
                text = stringResource(R.string.driver_login_title),
                modifier = Modifier.semantics { heading() },
                style = TextStyle(color = colors.ink, fontSize = 34.sp, fontWeight = FontWeight.SemiBold),
            )

            // Fields + submit are capped at 420 dp wide.
            Column(
                modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Phone keyboard; ImeAction.Next moves focus on to the PIN field. The test tag is
                // what UI tests look up.
                DrField(
                    value = phone,
                    onValueChange = onPhone,
                    placeholder = "+39 333 123 4567",
                    label = stringResource(R.string.driver_login_phone),
                    modifier = Modifier.testTag("driver-login-phone"),
                    keyboardType = KeyboardType.Phone,
                    textSize = 20.sp,
                    imeAction = ImeAction.Next,
                )
                // NumberPassword keyboard plus PasswordVisualTransformation masks the PIN on
                // screen; Go calls onSubmit, which applies the same gate as the button.
                DrField(
                    value = pin,
                    onValueChange = onPin,
                    placeholder = "••••",
                    label = stringResource(R.string.driver_login_pin),
                    modifier = Modifier.testTag("driver-login-pin"),
                    keyboardType = KeyboardType.NumberPassword,
                    visualTransformation = PasswordVisualTransformation(),
                    textSize = 20.sp,
                    imeAction = ImeAction.Go,
                    keyboardActions = KeyboardActions(onGo = { onSubmit() }),
                )
                // Muted note shown under the PIN field.
                Text(
                    text = stringResource(R.string.driver_login_pin_note),
                    modifier = Modifier.padding(horizontal = 4.dp),
                    style = TextStyle(color = colors.muted, fontSize = 14.sp),
                )

                // The banner is composed only while an error string is present.
                if (errorMessage != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(colors.danger.copy(alpha = 0.10f), RoundedCornerShape(14.dp))
                            .padding(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Null content description marks the icon as decorative; the text beside
                        // it carries the meaning.
                        Icon(Icons.Filled.Warning, null, modifier = Modifier.size(20.dp), tint = colors.danger)
                        Text(text = errorMessage, style = TextStyle(color = colors.ink, fontSize = 14.sp))
                    }
                }

                // enabled is recomputed from the shared gate on every recomposition, so it follows
                // each keystroke.
                LoginButton(
                    title = stringResource(R.string.driver_login_title),
                    enabled = loginCanSubmit(phone, pin, isLoading),
                    isLoading = isLoading,
                    onClick = onSubmit,
                    modifier = Modifier.padding(top = 6.dp).testTag("driver-login-submit"),
                )
            }
        }
    }
}

/**
 * The sign-in button. Active = solid accent fill (primary at night, azure by day);
 * disabled = `surface2` fill with a hairline border and muted text. While `isLoading`
 * the label is replaced by a spinner.
 */
@Composable
private fun LoginButton(
    title: String,
    enabled: Boolean,
    isLoading: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalDr.current
    // While loading, loginCanSubmit returns false, so enabled is false; OR-ing isLoading keeps the
    // accent fill. Example: loading gives enabled=false and isActive=true, so the button is not
    // clickable but stays coloured.
    val isActive = enabled || isLoading
    val shape = RoundedCornerShape(14.dp)
    // clip comes before background and clickable, so both the fill and the press ripple follow the
    // rounded shape.
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clip(shape)
                .background(if (isActive) (if (colors.isNight) colors.primary else colors.azure) else colors.surface2)
                // While active the fill owns the edge; otherwise a hairline trims it.
                .border(1.dp, if (isActive) Color.Transparent else colors.hairline, shape)
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .then(if (isLoading) Modifier.semantics { contentDescription = title } else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner replaces the label; the contentDescription added above gives screen readers
        // the title while loading.
        if (isLoading) {
            // White matches the text colour used on the accent fill.
            CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text(
                text = title,
                style = TextStyle(
                    color = if (isActive) Color.White else colors.muted,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
    }
}

// --- Preview ---------------------------------------------------------------------

@Preview(name = "Login — night", widthDp = 1280, heightDp = 720, showBackground = true)
@Composable
private fun LoginNightPreview() {
    // Night preview at 1280×720 landscape, with the dark theme.
    DrTheme(dark = true) { }
}

/**
 * Day counterpart of the preview above.
 */
@Preview(name = "Login — day", widthDp = 1280, heightDp = 720, showBackground = true)
@Composable
private fun LoginDayPreview() {
    // dark = false selects the day palette.
    DrTheme(dark = false) { }
}
