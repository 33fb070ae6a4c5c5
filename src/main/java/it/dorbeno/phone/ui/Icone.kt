package it.dorbeno.phone.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Backspace
import androidx.compose.material.icons.automirrored.rounded.CallReceived
import androidx.compose.material.icons.automirrored.rounded.PhoneForwarded
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.rounded.Bluetooth
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.Cameraswitch
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.ContactPhone
import androidx.compose.material.icons.rounded.Dialpad
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.PhoneInTalk
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Le icone dell'app, tutte dalle icone Material (stile arrotondato), con un
 * nome italiano per quello che fanno.
 */
object Icone {
    val altoparlante: ImageVector = Icons.AutoMirrored.Rounded.VolumeUp
    val attesa: ImageVector = Icons.Rounded.Pause
    val auricolare: ImageVector = Icons.Rounded.PhoneInTalk
    val bluetooth: ImageVector = Icons.Rounded.Bluetooth
    val cancella: ImageVector = Icons.AutoMirrored.Rounded.Backspace
    val cattura: ImageVector = Icons.AutoMirrored.Rounded.CallReceived
    val colleghi: ImageVector = Icons.Rounded.People
    val cuffia: ImageVector = Icons.Rounded.Headphones
    val destra: ImageVector = Icons.Rounded.ChevronRight
    val giu: ImageVector = Icons.Rounded.ExpandMore
    val impostazioni: ImageVector = Icons.Rounded.Settings
    val microfono: ImageVector = Icons.Rounded.Mic
    val microfonoSpento: ImageVector = Icons.Rounded.MicOff
    val recenti: ImageVector = Icons.Rounded.History
    val riaggancia: ImageVector = Icons.Rounded.CallEnd
    val rubrica: ImageVector = Icons.Rounded.ContactPhone
    val ruota: ImageVector = Icons.Rounded.Cameraswitch
    val tastierino: ImageVector = Icons.Rounded.Dialpad
    // Il telefono vuoto per i pulsanti chiari, quello pieno per il verde.
    val telefono: ImageVector = Icons.Outlined.Phone
    val telefonoPieno: ImageVector = Icons.Rounded.Phone
    val trasferisci: ImageVector = Icons.AutoMirrored.Rounded.PhoneForwarded
    val video: ImageVector = Icons.Rounded.Videocam
}
