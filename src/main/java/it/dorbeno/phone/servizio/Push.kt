package it.dorbeno.phone.servizio

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import it.dorbeno.phone.Telefono
import it.dorbeno.phone.servizi.Registro

/** I push di Firebase: il nuovo indirizzo va a Telefono, un messaggio risveglia il motore. */
class Push : FirebaseMessagingService() {
    override fun onNewToken(token: String) = Telefono.nuovoTokenPush(token)

    override fun onMessageReceived(messaggio: RemoteMessage) {
        val interno = messaggio.data["interno"] ?: ""
        Registro.scrivi("push: chiamata per l'interno $interno")
        Telefono.avvia(this)
        Telefono.pushChiamata(interno)
    }
}
