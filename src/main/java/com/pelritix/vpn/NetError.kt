/*
 * Lists the three categories that NetErrors.classify sorts network failures into.
 */
package com.pelritix.vpn

enum class NetError { TIMEOUT, FATAL, OTHER }
