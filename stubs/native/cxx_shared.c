/*
 * Sostituto di libc++_shared.so, il runtime C++ che pjsua2 vuole caricato prima di sé:
 * la libreria pjsua2 sostituta è in C e non ne ha bisogno, quindi questa è vuota.
 */
