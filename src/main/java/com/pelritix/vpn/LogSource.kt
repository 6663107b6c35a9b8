package com.pelritix.vpn

/** Where a line came from. APP = ConnectionLog; CORE = the native core's log. */
enum class LogSource { APP, CORE }
