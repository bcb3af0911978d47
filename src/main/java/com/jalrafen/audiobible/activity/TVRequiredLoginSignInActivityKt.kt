/*
 * Draws a TV login screen in Compose. It shows a logo and a header that depends on the mode, then
 * either an email-and-password form or a device-flow panel with a QR code and a short user code,
 * and ends with a footer holding help text and the app version. The caller owns the two
 * StateFlows, and the screen collects them so that a new device-flow payload or loading flag
 * recomposes it. The chosen tab and both typed values live in remembered state inside the
 * composable. Results leave the screen only through the three callbacks: the two tab presses and
 * the submit button, which passes the typed text.
 */
package com.jalrafen.audiobible.activity

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalrafen.audiobible.compose.TVButton
import com.jalrafen.audiobible.data.settings.AppSettings
import com.jalrafen.audiobible.login.LoginManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.flow.MutableStateFlow
import org.dortefen.lcmbible.R
import java.util.HashMap

/**
 * The mode is only compared to the literals "modeSignIn" and "modeSignUp". Any other value shows
 * the sign-up message without tabs. It still shows the QR panel, encoded from the device code,
 * because focusIndex then stays at its initial 0.
 */
@Composable
fun Content(
    mode: String,
    deviceFlowData: MutableStateFlow<LoginManager.DeviceFlowInitializationData?>,
    isLoading: MutableStateFlow<Boolean>,
    onFirstFieldDone: () -> Unit,
    onSecondFieldDone: () -> Unit,
    onSubmit: (String, String) -> Unit,
) {
    // Holds 0 for the first tab and 1 for the second, and only the tab buttons write it. It
    // decides the tab text colours, which tab gets focus first, whether the form or the QR panel
    // is shown, and the footer text.
    val focusIndex = remember { mutableIntStateOf(0) }
    // Each emission from the caller's flow recomposes the screen. A null value means the device
    // flow is not ready yet and shows a spinner in place of the QR panel.
    val deviceFlow by deviceFlowData.collectAsState()
    // When true, the submit button is replaced by a progress indicator, so a second submit cannot
    // be pressed from this screen while it is set.
    val loading by isLoading.collectAsState()
    // Both values are remembered at this level rather than inside the form branch. Text typed
    // before switching tabs is therefore kept as long as Content stays in composition.
    val firstValue = remember { mutableStateOf("") }
    val secondValue = remember { mutableStateOf("") }
    // These requesters are attached to the two tab buttons through focusRequester. The
    // LaunchedEffect below calls them only after composition has applied those modifiers.
    val firstFocusRequester = remember { FocusRequester() }
    val secondFocusRequester = remember { FocusRequester() }
    // Used by the keyboard actions of the two text fields to move focus down or to drop it.
    val focusManager = LocalFocusManager.current

    // The vertical gradient runs from dark grey to near black behind the whole screen. The top
    // padding leaves room above the logo.
    Column(
        modifier = Modifier
            .background(brush = Brush.verticalGradient(
                colors = listOf(
                    Color(40, 40, 40, 0xFF),
                    Color(20, 20, 20, 0xFF)
                )
            ))
            .padding(top = 54.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = R.drawable.required_login_logo),
            contentDescription = "logo",
            modifier = Modifier.size(width = 148.dp, height = 57.dp)
        )
        Spacer(modifier = Modifier.height(60.dp))
        // Only sign-in mode gets the step-one header and the tab strip; every other mode shows a
        // single message.
        if (mode == "modeSignIn") {
            Text(
                text = stringResource(id = R.string.tv_required_login_sign_in_step_1),
                color = Color.Red,
                fontSize = 18.sp
            )
            Text(
                text = stringResource(id = R.string.tv_required_login_sign_in_options_message),
                color = Color.White,
                fontSize = 18.sp
            )
            Spacer(modifier = Modifier.height(8.dp))
            // A dark strip with rounded corners holds the two tab buttons side by side, starting
            // at the left edge.
            Row(
                modifier = Modifier
                    .background(
                        color = Color(0xFF111111),
                        shape = RoundedCornerShape(4.dp)
                    )
                    .padding(0.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Turning off minimum interactive size enforcement stops Material from padding
                // each button out to its minimum touch size. Each tab then measures as its own
                // content padding, which keeps the strip compact.
                CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
                    // The button has a transparent background and a zero-radius shape, so it reads
                    // as a text tab over the strip. Its selection is shown only by the text
                    // colour.
                    Button(
                        shape = RoundedCornerShape(0.dp),
                        modifier = Modifier
                            .background(color = Color.Unspecified)
                            .focusRequester(firstFocusRequester),
                        contentPadding = PaddingValues(
                            start = 16.dp,
                            top = 12.dp,
                            end = 16.dp,
                            bottom = 12.dp
                        ),
                        onClick = {
                            focusIndex.intValue = 0
                            onFirstFieldDone()
                        },
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = Color.Transparent,
                            contentColor = Color.Red,
                            disabledBackgroundColor = Color.Unspecified,
                            disabledContentColor = Color.Unspecified,
                        )
                    ) {
                        Text(
                            text = stringResource(id = R.string.tv_required_login_sign_in_enter_credential),
                            color = if (focusIndex.intValue == 0) Color.White else Color(0xFF888888),
                            fontSize = 16.sp
                        )
                    }
                }
                CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
                    Button(
                        shape = RoundedCornerShape(0.dp),
                        modifier = Modifier
                            .background(color = Color.Unspecified)
                            .focusRequester(secondFocusRequester),
                        contentPadding = PaddingValues(
                            start = 16.dp,
                            top = 12.dp,
                            end = 16.dp,
                            bottom = 12.dp
                        ),
                        onClick = {
                            focusIndex.intValue = 1
                            onSecondFieldDone()
                        },
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = Color.Transparent,
                            contentColor = Color.Red,
                            disabledBackgroundColor = Color.Unspecified,
                            disabledContentColor = Color.Unspecified,
                        )
                    ) {
                        Text(
                            text = stringResource(id = R.string.tv_required_login_sign_in_enter_code),
                            color = if (focusIndex.intValue == 1) Color.White else Color(0xFF888888),
                            fontSize = 16.sp,
                        )
                    }
                }
                // With the Unit key, this runs once each time the strip enters composition, not on
                // every click. It focuses the tab that focusIndex names at that moment, so the
                // first time it is always the first tab.
                LaunchedEffect(Unit) {
                    if (focusIndex.intValue == 0) {
                        firstFocusRequester.requestFocus()
                    } else {
                        secondFocusRequester.requestFocus()
                    }
                }
            }
        } else {
            // Modes other than sign-in have no tabs, so focusIndex can only change while in
            // sign-in mode.
            Text(
                text = stringResource(id = R.string.tv_required_login_sign_up_message),
                color = Color.White,
                fontSize = 18.sp
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // The 582dp divider uses a horizontal gradient from transparent to opaque grey and back,
        // so the line fades out at both ends.
        Divider(
            modifier = Modifier
                .width(582.dp)
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color(0x00BCBCBC),
                            Color(0xFFBCBCBC),
                            Color(0x00BCBCBC)
                        )
                    )
                )
        )
        Spacer(modifier = Modifier.height(20.dp))
        // The step-two label appears only in sign-in mode, above whichever panel follows.
        if (mode == "modeSignIn") {
            Text(
                text = stringResource(id = R.string.tv_required_login_sign_in_step_2),
                color = Color.Red,
                fontSize = 18.sp
            )
        }
        // The form appears only outside sign-up mode when the second tab is selected. For example,
        // "modeSignIn" with index 1 shows the form, "modeSignIn" with index 0 shows the QR panel,
        // and "modeSignUp" always shows the QR panel.
        if (mode != "modeSignUp" && focusIndex.intValue != 0) {
            val interactionSource = remember { MutableInteractionSource() }
            Text(
                text = stringResource(id = R.string.tv_required_login_sign_in_remote_enter_info),
                color = Color.White,
                fontSize = 18.sp
            )
            Spacer(modifier = Modifier.height(8.dp))
            // This is the email field. Its Next action moves focus down, which on this layout
            // reaches the password field directly below it.
            BasicTextField(
                value = firstValue.value,
                onValueChange = { firstValue.value = it },
                modifier = Modifier
                    .width(200.dp)
                    .height(40.dp)
                    .background(color = Color.White, shape = RectangleShape),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
                interactionSource = interactionSource,
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        innerTextField()
                    }
                }
            )
            Spacer(modifier = Modifier.height(8.dp))
            // This is the password field, masked with PasswordVisualTransformation. Its Done
            // action clears focus instead of submitting, so the user still has to press the button
            // below.
            BasicTextField(
                value = secondValue.value,
                onValueChange = { secondValue.value = it },
                modifier = Modifier
                    .width(200.dp)
                    .height(40.dp)
                    .background(color = Color.White, shape = RectangleShape),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                visualTransformation = PasswordVisualTransformation(),
                interactionSource = interactionSource,
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        innerTextField()
                    }
                }
            )
            Spacer(modifier = Modifier.height(8.dp))
            // While loading is true, the spinner takes the button's place. The button comes back
            // as soon as the flow emits false.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .width(30.dp)
                        .height(30.dp),
                    color = Color.White
                )
            } else {
                TVButton(
                    modifier = Modifier.width(200.dp),
                    focusedColor = Color(0xFFE80000),
                    onClick = { onSubmit(firstValue.value, secondValue.value) },
                    content = {}
                )
            }
        } else {
            // With no device-flow data yet, a spacer and a spinner hold the place of the QR panel
            // until the flow emits a value.
            if (deviceFlow == null) {
                Spacer(
                    modifier = Modifier.height(20.dp)

                )
                CircularProgressIndicator(color = Color.White)
            } else {
                // IntrinsicSize.Min gives this row the height of its tallest child. The centre
                // column's fillMaxHeight can then stretch to match the two side panels, so the
                // "or" badge is centred vertically between them.
                Row(
                    modifier = Modifier
                        .height(IntrinsicSize.Min)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // Both side rows take weight 1 with fill, so they split the leftover width
                    // equally. This keeps the centre badge at the horizontal middle of the screen.
                    Row(
                        modifier = Modifier
                            .weight(1.0F, true),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top

                    ) {
                        Column(
                            modifier = Modifier,
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = stringResource(id = R.string.tv_required_login_sign_in_phone_scan_qr),
                                color = Color.White,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            // The box is a white 104dp circle, since its 52dp corner radius is
                            // half its size. The 80dp QR sits inside it with 12dp on each side,
                            // and the white shows through the transparent pixels.
                            Box(
                                modifier = Modifier
                                    .size(width = 104.dp, height = 104.dp)
                                    .background(
                                        color = Color.White,
                                        shape = RoundedCornerShape(52.dp)
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                // A property read through by cannot be smart-cast, so let gives a
                                // non-null local even though the outer branch already checked for
                                // null.
                                deviceFlow?.let {
                                    // In sign-up mode the QR encodes the verification URL; in
                                    // every other mode it encodes the device code.
                                    val contents = if (mode == "modeSignUp") it.verificationUrl else it.deviceCode
                                    // The QR size is 80dp converted to whole pixels for the
                                    // current screen. For example, at a density of 2.0 this gives
                                    // a 160 by 160 bitmap.
                                    val qrSize = with(LocalDensity.current) { 80.dp.roundToPx() }
                                    val hints = HashMap<EncodeHintType, Any>()
                                    // A margin of 1 asks ZXing for a one-module quiet zone,
                                    // leaving more of the 80dp for the code itself.
                                    hints[EncodeHintType.MARGIN] = 1
                                    // The matrix is requested at the pixel size computed above.
                                    // Any exception from encoding is not caught in this
                                    // composable.
                                    val bitMatrix = QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, qrSize, qrSize, hints)
                                    // Black modules on a transparent background
                                    val bitmap = Bitmap.createBitmap(qrSize, qrSize, Bitmap.Config.ARGB_8888)
                                    // The matrix is copied one pixel at a time: a set bit becomes
                                    // black, and an unset bit stays transparent over the white
                                    // circle.
                                    for (x in 0 until qrSize) {
                                        for (y in 0 until qrSize) {
                                            bitmap.setPixel(
                                                x,
                                                y,
                                                if (bitMatrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.TRANSPARENT
                                            )
                                        }
                                    }
                                    val imageBitmap = bitmap.asImageBitmap()
                                    // A BitmapPainter wraps the new image so that Image can draw
                                    // it, scaled to fit and centred inside the circle.
                                    val painter = remember(imageBitmap) { BitmapPainter(imageBitmap) }
                                    Image(
                                        painter = painter,
                                        contentDescription = "QR code",
                                        modifier = Modifier,
                                        alignment = Alignment.Center,
                                        contentScale = ContentScale.Fit,
                                        alpha = 1.0F
                                    )
                                }
                            }
                        }
                        // The 80dp gap separates the QR column from the centre badge. Because this
                        // row arranges its children to the End, the QR sits close to the middle of
                        // the screen.
                        Spacer(modifier = Modifier.width(80.dp))
                    }

                    // The column fills the height given by the intrinsic-size row and centres its
                    // content, which places the badge halfway down the taller side panel.
                    Column(
                        modifier = Modifier
                            .fillMaxHeight(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start
                    ) {

                        // The red 48dp box with a 24dp radius draws a full circle. The 2dp bottom
                        // padding on the text nudges the label upward inside it.
                        Box(
                            modifier = Modifier
                                .size(width = 48.dp, height = 48.dp)
                                .background(
                                    color = Color.Red,
                                    shape = RoundedCornerShape(24.dp)
                                ), contentAlignment = Alignment.Center
                        ) {
                            Text(
                                modifier = Modifier.padding(bottom = 2.dp),
                                text = stringResource(id = R.string.tv_required_login_or),
                                color = Color.White,
                                fontSize = 18.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                    }

                    // The right half mirrors the left one: it starts at the middle and leads with
                    // a 70dp gap before the website and code instructions.
                    Row(
                        modifier = Modifier
                            .weight(1.0F, true),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top

                    ) {
                        Spacer(modifier = Modifier.width(70.dp))
                        Column(
                            modifier = Modifier,
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = stringResource(id = R.string.tv_required_login_sign_in_phone_go_to_website),
                                color = Color.White, fontSize = 14.sp
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Box(
                                modifier = Modifier
                                    .size(width = 146.dp, height = 28.dp)
                                    .background(
                                        color = Color(0xFF575757),
                                        shape = RoundedCornerShape(8.dp)
                                    ), contentAlignment = Alignment.Center
                            ) {
                                // The fixed address shown here depends on the mode, the same way
                                // the QR contents on the left do.
                                Text(
                                    text = if (mode == "modeSignUp") "signin.example/TVSignUp" else "signin.example/code",
                                    color = Color.White, fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
                                )
                            }
                            Spacer(modifier = Modifier.height(4.dp))
                            // The instruction above the code box changes with the mode, using a
                            // separate string resource for sign-up and sign-in.
                            Text(
                                text =
                                    if (mode == "modeSignUp")
                                        stringResource(R.string.tv_required_login_sign_up_enter_code)
                                    else
                                        stringResource(R.string.tv_required_login_sign_in_phone_enter_code),
                                color = Color.White, fontSize = 14.sp
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Box(
                                modifier = Modifier
                                    .size(width = 146.dp, height = 28.dp)
                                    .background(
                                        color = Color(0xFF575757),
                                        shape = RoundedCornerShape(8.dp)
                                    ), contentAlignment = Alignment.Center
                            ) {
                                // The user code is shown as bold text for the viewer to type on
                                // the website. The box stays empty only while no device-flow value
                                // exists, which this branch has already ruled out.
                                deviceFlow?.let {
                                    Text(
                                        text = it.userCode,
                                        color = Color.White,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold,
                                        textAlign = TextAlign.Center
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }


        // The weighted spacer takes whatever height the content above leaves over, pushing the
        // footer row to the bottom of the column.
        Spacer(modifier = Modifier.weight(1f))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 48.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // In sign-in mode with the second tab selected, the left footer shows the
            // forgot-password string. In all other cases it shows a fixed support line.
            val supportMail = if (mode == "modeSignIn" && focusIndex.intValue == 1) stringResource(
                R.string.tv_required_login_sign_in_remote_forgot_passwowrd
            ) else "Support Email: support@mail.example"
            Text(
                text = supportMail,
                color = Color(
                    0xFF565656
                ), fontSize = 16.sp
            )
            // In a Compose preview, LocalInspectionMode is true, so a placeholder version is shown
            // instead of reading the stored current version from AppSettings.
            Text(
                text = "Version ".plus(if (LocalInspectionMode.current) "XX.00.00" else AppSettings.getString("currentVersion")),
                color = Color(
                    0xFF565656
                ), fontSize = 16.sp
            )
        }
    }
}
