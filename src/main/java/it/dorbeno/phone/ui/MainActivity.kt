package it.dorbeno.phone.ui

/** Durata formattata come mm:ss oppure h:mm:ss da un'ora in su. */
fun durataTimer(s: Int): String =
    if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60)
    else "%02d:%02d".format(s / 60, s % 60)
