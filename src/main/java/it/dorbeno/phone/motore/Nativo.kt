package it.dorbeno.phone.motore

import java.nio.ByteBuffer

/**
 * Ponte JNI verso il motore nativo. La libreria C++ è caricata prima di pjsua2.
 */
object Nativo {
    init {
        // Must load before pjsua2, which needs this shared C++ runtime.
        System.loadLibrary("c++_shared")
        System.loadLibrary("pjsua2")
    }

    external fun versione(): String
    external fun videoRegistra(): Int
    external fun idFlusso(finestra: Int, dispositivo: Int): Int
    external fun fotogramma(id: Int, dest: ByteBuffer?, info: IntArray): Int
}
