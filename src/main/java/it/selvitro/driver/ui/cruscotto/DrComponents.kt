/*
 * Stateless Compose building blocks for the driver dashboard: cards, buttons, pills, labels, a
 * route rail, an avatar, a top bar and a text field. Each one reads its color tokens from
 * LocalDr.current during composition, so the palette (including the isNight flag) comes from
 * whatever provider sits above it. Callers pass in text and values, and taps go back out through
 * the onClick or onValueChange lambdas. DrTopBar puts these pieces together: a caller-supplied
 * leading slot (such as DrAvatar or DrBackButton), DrBrandPlate in the center and DrOfficeCapsule
 * on the right. DrField keeps no text state, so the caller must store the value and pass back
 * whatever onValueChange reports.
 */
package it.selvitro.driver.ui.cruscotto

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.HeadsetMic
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.driver.R

/** Raggio card / pulsanti. */
private val CardRadius = 20.dp
/**
 * Used by DrPrimaryButton and DrOutlineButton; DrSecondaryButton uses its own 12dp radius, and
 * CardRadius applies only to DrCard.
 */
private val ButtonRadius = 14.dp

/**
 * Card arrotondata: surface + hairline 1dp.
 */
@Composable
fun DrCard(
    modifier: Modifier = Modifier,
    padding: Dp = 18.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first, so outer spacing it adds sits outside the card.
    // Background and border share one shape and are applied before padding, so the padding insets
    // the content inside the 1dp border.
    val dr = LocalDr.current
    val shape = RoundedCornerShape(CardRadius)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(dr.surface, shape)
            .border(1.dp, dr.hairline, shape)
            .padding(padding),
        content = content,
    )
}

/** CTA primaria piena (colore danger se [danger]). Altezza minima 56 dp. */
@Composable
fun DrPrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    loading: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val dr = LocalDr.current
    // Danger mode swaps only the fill; the text and spinner color comes from the branch below.
    val bg = if (danger) dr.danger else dr.primary
    // Only a danger button at night uses the page background color as foreground. Every other
    // case, including danger by day, uses onPrimary.
    val fg = when {
        danger && dr.isNight -> dr.bg
        else -> dr.onPrimary
    }
    // Alpha comes before clip and background, so a disabled button fades as a whole, content
    // included. Loading does not fade it but does block clicks. Example: enabled=true,
    // loading=true gives alpha 1f and clickable enabled=false.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(RoundedCornerShape(ButtonRadius))
            .background(bg)
            .clickable(
                enabled = enabled && !loading,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner replaces the label, not sits beside it. Because of fillMaxWidth and the 56dp
        // minimum height, the button keeps its size while loading.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = fg,
                strokeWidth = 2.dp,
            )
        } else {
            // Long labels stay on one line and end with an ellipsis, so the button does not grow
            // taller.
            Text(
                text,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = TextStyle(color = fg, fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/** CTA secondaria tonale: surface2 + icona azzurra, hairline; tocco ≥48dp. */
@Composable
fun DrSecondaryButton(
    text: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    iconTint: Color? = null,
    onClick: () -> Unit,
) {
    val dr = LocalDr.current
    val shape = RoundedCornerShape(12.dp)
    // Clip comes before background and clickable, so the ripple stays inside the rounded shape.
    // Padding is applied last, so the whole 48dp-high row, padding included, accepts taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(dr.surface2)
            .border(1.dp, dr.hairline, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative (contentDescription null), so screen readers rely on the text. A
        // null iconTint falls back to the azure token.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = iconTint ?: dr.azure,
        )
        // The label is always ink-colored, whatever the icon tint.
        Text(
            text,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = TextStyle(color = dr.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium),
        )
    }
}

/** CTA outline: bordo muted, icona e testo tonalizzati, altezza 56 dp. */
@Composable
fun DrOutlineButton(
    text: String,
    icon: ImageVector,
    tint: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val dr = LocalDr.current
    val shape = RoundedCornerShape(ButtonRadius)
    // No background is drawn, so the parent's surface shows through. Only the border, muted at 35%
    // alpha, marks the button's edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(shape)
            .border(BorderStroke(1.dp, dr.muted.copy(alpha = 0.35f)), shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The one tint parameter colors both icon and text, so they always match.
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
        Text(
            text,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = TextStyle(color = tint, fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}

/**
 * Pill/chip: volume piatto, bordo hairline, icona opzionale + etichetta a peso 500.
 * [compact] riduce a 12sp.
 */
@Composable
fun DrPill(
    text: String,
    icon: ImageVector? = null,
    tone: DrTone = DrTone.Neutral,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val dr = LocalDr.current
    // Each tone maps to one foreground token, and that color tints both the icon and the text.
    val fg = when (tone) {
        DrTone.Neutral -> dr.ink
        DrTone.Amber -> dr.amber
        DrTone.Azure -> dr.azure
        DrTone.Ok -> dr.ok
        DrTone.Danger -> dr.danger
    }
    // Neutral pills get the surface2 fill. Other tones get their own foreground at 10% alpha.
    // Example: Amber gives dr.amber with alpha 0.10 behind amber text.
    val bg = if (tone == DrTone.Neutral) dr.surface2 else fg.copy(alpha = 0.10f)
    // There is no fillMaxWidth, so the pill wraps its content. Compact shrinks padding, gap, icon
    // and font together (9/4dp, 5dp, 12dp, 12sp versus 12/7dp, 6dp, 14dp, 14sp).
    Row(
        modifier = modifier
            .background(bg, CircleShape)
            .border(1.dp, dr.hairline, CircleShape)
            .padding(
                horizontal = if (compact) 9.dp else 12.dp,
                vertical = if (compact) 4.dp else 7.dp,
            ),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 5.dp else 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            // With no icon, no gap is reserved either, since spacedBy only adds space between
            // children that exist.
            Icon(icon, contentDescription = null, modifier = Modifier.size(if (compact) 12.dp else 14.dp), tint = fg)
        }
        Text(
            text,
            maxLines = 1,
            style = TextStyle(
                color = fg,
                fontSize = if (compact) 12.sp else 14.sp,
                fontWeight = FontWeight.Medium,
            ),
        )
    }
}

/**
 * Kicker: micro-etichetta uppercase a 12sp col tracking +1.4sp.
 * Il colore di default è `muted`; [tint] permette accenti semantici.
 */
@Composable
fun DrKicker(
    text: String,
    tint: Color? = null,
) {
    // Kotlin's uppercase() is locale-invariant, so the kicker looks the same in every device
    // language. The tint falls back to the muted token when null.
    Text(
        text.uppercase(),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = TextStyle(
            color = tint ?: LocalDr.current.muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.4.sp,
        ),
    )
}

/**
 * Route-rail: colonna con geometria fissa (cerchio pieno azzurro + linea
 * continua + cerchio con bordo sottile) e due blocchi testo
 * (partenza / destinazione).
 */
@Composable
fun DrRouteLines(
    from: String,
    to: String,
) {
    val dr = LocalDr.current
    // IntrinsicSize.Min makes the row as tall as the text column. The rail's fillMaxHeight then
    // has a bounded height, so the weighted connector below can stretch to fit it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Route-rail
        Column(
            modifier = Modifier.width(10.dp).fillMaxHeight(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 6dp top padding on the start dot and the 6dp bottom padding on the end ring
            // below set the rail's two ends 6dp in from the row's edges.
            Box(
                modifier = Modifier
                    .padding(top = 6.dp)
                    .size(10.dp)
                    .background(dr.azure, CircleShape),
            )
            // weight(1f) gives the connector all the rail height left after the two dots. The line
            // therefore grows when either address wraps to its second line.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .width(1.5.dp)
                    .background(dr.muted.copy(alpha = 0.6f)),
            )
            // The destination marker is an outlined ring in ink, set against the filled azure
            // start dot.
            Box(
                modifier = Modifier
                    .padding(bottom = 6.dp)
                    .size(10.dp)
                    .border(1.5.dp, dr.ink, CircleShape),
            )
        }
        // This column takes all the width except the 10dp rail and the 12dp gap. Each address gets
        // up to two lines before it is cut off with an ellipsis.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                from,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = TextStyle(color = dr.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
            )
            Text(
                to,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = TextStyle(color = dr.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/**
 * Quick-action rotonda 46dp: surface2 + bordo hairline + icona ink con
 * etichetta 11sp sotto. Tocco ≥48dp.
 */
@Composable
fun DrRoundIconButton(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    val dr = LocalDr.current
    val shape = CircleShape
    // This modifier goes on the outer column, so the 46dp circle and its label form one tap target
    // at least 48dp in each direction. The label text is also set as that node's
    // contentDescription.
    val interaction = Modifier
        .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
        .clickable(role = Role.Button, onClick = onClick)
        .semantics(mergeDescendants = false) { contentDescription = label }
    Column(
        modifier = interaction,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The visible circle is 46dp; the extra size needed to reach the 48dp touch area comes
        // from the outer column.
        Box(
            modifier = Modifier
                .size(46.dp)
                .background(dr.surface2, shape)
                .border(1.dp, dr.hairline, shape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = dr.ink)
        }
        Text(
            label,
            maxLines = 1,
            style = TextStyle(color = dr.muted, fontSize = 11.sp, fontWeight = FontWeight.Medium),
        )
    }
}

/**
 * AVATAR CONDUCENTE: cerchio con le iniziali di `name` (prima lettera
 * delle prime due parole) su fondo `surface2` con bordo hairline.
 * [size] di default 40.dp.
 */
@Composable
fun DrAvatar(
    name: String,
    size: Dp = 40.dp,
) {
    val dr = LocalDr.current
    // Splits only on the space character and drops empty pieces, so repeated spaces do no harm.
    // Example: " anna  maria rossi" gives ["anna","maria","rossi"], takes two, joins "am" and
    // upper-cases it to "AM". An empty or all-space name shows "·".
    val initials = name.split(" ")
        .filter { it.isNotEmpty() }
        .take(2)
        .joinToString("") { it.take(1) }
        .uppercase()
        .ifEmpty { "·" }
    Box(
        modifier = Modifier
            .size(size)
            .background(dr.surface2, CircleShape)
            .border(1.dp, dr.hairline, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Font size scales with the avatar: the 40dp default gives 16.8sp (40 × 0.42).
        Text(
            initials,
            style = TextStyle(
                color = dr.ink,
                fontSize = (size.value * 0.42f).sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
}

/**
 * CAPSULA UFFICIO: pill 38dp con icona cuffie + testo, bordo
 * hairline, area di tocco 48dp. testTag driver-office.
 */
@Composable
fun DrOfficeCapsule(onClick: () -> Unit) {
    val dr = LocalDr.current
    val shape = CircleShape
    // The outer box carries the click and the testTag and is at least 48dp high. Taps just above
    // or below the 38dp pill still count.
    Box(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .testTag("driver-office"),
        contentAlignment = Alignment.Center,
    ) {
        // The visible pill is fixed at 38dp. It draws with the surface token, not surface2 like
        // the other round controls.
        Row(
            modifier = Modifier
                .height(38.dp)
                .background(dr.surface, shape)
                .border(1.dp, dr.hairline, shape)
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Outlined.HeadsetMic,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = dr.ink,
            )
            Text(
                stringResource(R.string.driver_office),
                style = TextStyle(color = dr.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/**
 * BARRA ALTO comune: slot sinistro (avatar/indietro), capsula ufficio
 * a destra, DrBrandPlate al centro in posizione assoluta.
 *
 * @param leading slot sinistro (avatar o freccia indietro), larghezza ≥44dp.
 * @param onOffice azione capsula "Ufficio" (testTag driver-office).
 */
@Composable
fun DrTopBar(
    leading: @Composable () -> Unit,
    onOffice: () -> Unit,
) {
    // Box children stack in order: the brand plate is drawn first and centered over the full
    // width, then the row is drawn on top. The logo therefore stays centered whatever the widths
    // of the two side items, and the side items sit above it for taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Logo centrato; la Row sopra porta lo slot sinistro e la capsula a destra.
        DrBrandPlate()

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 44dp minimum width reserves space even for a narrow leading slot, such as the
            // 48dp DrBackButton or a DrAvatar.
            Box(
                modifier = Modifier.widthIn(min = 44.dp),
                contentAlignment = Alignment.TopStart,
            ) { leading() }
            // The weighted spacer takes all free width, pushing the office capsule to the right
            // edge.
            Spacer(Modifier.weight(1f))
            DrOfficeCapsule(onClick = onOffice)
        }
    }
}

/**
 * CAMPO INPUT: label sopra il valore, contenitore surface2 + hairline,
 * raggio 12/16dp, altezza min 52dp, valore a 17sp, caret azzurro.
 */
@Composable
fun DrField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    modifier: Modifier = Modifier,
    label: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    textSize: TextUnit = 17.sp,
    /** Contenitore surface + hairline con raggio 16dp al posto del tono surface2. */
    framed: Boolean = false,
    imeAction: ImeAction = ImeAction.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    val dr = LocalDr.current
    // Framed fields use the surface fill with a 16dp radius. Others use surface2 with 12dp, as the
    // background choice below shows.
    val shape = RoundedCornerShape(if (framed) 16.dp else 12.dp)
    val textStyle = TextStyle(color = dr.ink, fontSize = textSize)
    // singleLine is fixed, so imeAction and keyboardActions decide what happens on Enter. The
    // caller's modifier only gets fillMaxWidth added; all the visual framing lives in
    // decorationBox.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = keyboardActions,
        singleLine = true,
        visualTransformation = visualTransformation,
        cursorBrush = SolidColor(dr.azure),
        decorationBox = { inner ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .background(if (framed) dr.surface else dr.surface2, shape)
                    .border(1.dp, dr.hairline, shape)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
            ) {
                // The label sits inside the framed container, above the value, in 14sp ink.
                if (label != null) {
                    Text(
                        label,
                        style = TextStyle(color = dr.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium),
                    )
                }
                // The placeholder and the editable text share this box, both aligned to TopStart,
                // so the placeholder sits exactly where typed text will appear.
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The placeholder shows only while value is empty and uses the same style in
                    // the faint color. It vanishes on the first character, not on focus.
                    if (value.isEmpty()) {
                        Text(
                            placeholder,
                            maxLines = 1,
                            style = textStyle.copy(color = dr.faint),
                        )
                    }
                    // BasicTextField requires decorationBox to call inner() exactly once; it draws
                    // the actual editable text and cursor.
                    inner()
                }
            }
        },
    )
}

/**
 * Freccia "indietro" per il top-left: cerchio 44dp dentro un target
 * 48dp, icona AutoMirrored.
 */
@Composable
fun DrBackButton(label: String, tag: String, onClick: () -> Unit) {
    val dr = LocalDr.current
    // Clip comes before clickable, so the ripple stays inside the 48dp circle. testTag comes from
    // the caller, so each screen can give its back button its own tag. The label becomes the
    // accessible description, since the icon has none.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .testTag(tag)
            .semantics(mergeDescendants = false) { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The visible 44dp circle is centered inside the 48dp touch target, leaving a 2dp
        // invisible margin on each side.
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(dr.surface2, CircleShape)
                .border(1.dp, dr.hairline, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The AutoMirrored arrow flips in right-to-left layouts, so it always points back.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = dr.ink,
            )
        }
    }
}
