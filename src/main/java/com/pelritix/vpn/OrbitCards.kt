package com.pelritix.vpn

// İngilizce dışındaki dillerde harf aralığı uygulanmaz.
internal fun spacing(v: Float): Float =
    if (AppLanguage.current() != "en") 0f else v
