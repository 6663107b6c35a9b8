/*
 * Line severities; the filters compare them by equality, not by declaration order.
 */
package com.pelritix.vpn

enum class LogLevel { ERROR, WARN, OK, INFO, DEBUG }
