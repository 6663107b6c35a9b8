package com.pelritix.vpn

/** Espacement de lettres adaptatif : conservé en anglais, neutralisé dans les autres langues. */
private fun spacing(v: Float) = if (AppLanguage.current() == "en") v else 0f
