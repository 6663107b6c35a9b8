package com.pelritix.vpn

// Counts of log entries: total, errors and warnings.
class LogStats(
    val total: Int,
    val errors: Int,
    val warnings: Int,
)
