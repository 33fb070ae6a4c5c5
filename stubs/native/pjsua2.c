/*
 * Sostituto di libpjsua2.so (pjsua2 qui non si può avere): solo le quattro funzioni di
 * it.dorbeno.phone.motore.Nativo. Non c'è video vero: ogni flusso dà fotogrammi di un
 * solo colore, uno per la finestra del video in arrivo e uno per ciascuna delle due
 * fotocamere del pjsua2 sostituto (0 davanti, 1 dietro).
 *
 * I numeri dei flussi: FINESTRE + finestra, FOTOCAMERE + fotocamera.
 */
#include <jni.h>
#include <string.h>

#define FINESTRE 0x10000
#define FOTOCAMERE 0x20000
#define LARGHEZZA 320
#define ALTEZZA 240

static int registrato;
static jint sequenza;

JNIEXPORT jstring JNICALL
Java_it_dorbeno_phone_motore_Nativo_versione(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "pjsua2 2.14 (sostituto)");
}

/* Registra il renderer che tiene i fotogrammi per l'app: senza, niente flussi. */
JNIEXPORT jint JNICALL
Java_it_dorbeno_phone_motore_Nativo_videoRegistra(JNIEnv *env, jobject self)
{
    registrato = 1;
    return 0;
}

/* Il flusso della finestra data, o della fotocamera se la finestra è < 0; 0 se non c'è. */
JNIEXPORT jint JNICALL
Java_it_dorbeno_phone_motore_Nativo_idFlusso(JNIEnv *env, jobject self, jint finestra, jint dispositivo)
{
    if (!registrato)
        return 0;
    if (finestra >= 0 && finestra < 0x10000)
        return FINESTRE + finestra;
    if (finestra < 0 && dispositivo >= 0 && dispositivo <= 1)
        return FOTOCAMERE + dispositivo;
    return 0;
}

/*
 * Senza un buffer abbastanza grande dà -2 e le dimensioni in info[0], info[1]; con il
 * buffer lo riempie (byte R, G, B, A come li legge Bitmap.copyPixelsFromBuffer) e dà 1,
 * con info[2] il numero del fotogramma. -1 per un flusso che non c'è.
 */
JNIEXPORT jint JNICALL
Java_it_dorbeno_phone_motore_Nativo_fotogramma(JNIEnv *env, jobject self, jint id, jobject dest, jintArray info)
{
    unsigned char colore[4] = { 0, 0, 0, 0xff };
    jint dati[3];
    unsigned char *pixel;
    jlong i, n = (jlong) LARGHEZZA * ALTEZZA;

    if (!registrato || id < FINESTRE || (id >= FINESTRE + 0x10000 && id != FOTOCAMERE && id != FOTOCAMERE + 1))
        return -1;
    if (id == FOTOCAMERE) {            /* davanti: verde */
        colore[0] = 0x2e; colore[1] = 0x9d; colore[2] = 0x4f;
    } else if (id == FOTOCAMERE + 1) { /* dietro: arancione */
        colore[0] = 0xef; colore[1] = 0x8a; colore[2] = 0x1c;
    } else {                           /* video in arrivo: blu */
        colore[0] = 0x1e; colore[1] = 0x5a; colore[2] = 0xc8;
    }

    dati[0] = LARGHEZZA;
    dati[1] = ALTEZZA;
    dati[2] = 0;
    pixel = dest == NULL ? NULL : (*env)->GetDirectBufferAddress(env, dest);
    if (pixel == NULL || (*env)->GetDirectBufferCapacity(env, dest) < n * 4) {
        (*env)->SetIntArrayRegion(env, info, 0, 2, dati);
        return -2;
    }
    for (i = 0; i < n; i++)
        memcpy(pixel + i * 4, colore, 4);
    dati[2] = ++sequenza;
    (*env)->SetIntArrayRegion(env, info, 0, 3, dati);
    return 1;
}
