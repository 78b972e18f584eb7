package com.branedor.common.bus

/**
 * An event that carries the text of one toast message.
 */
data class ToastMessageEvent(val message: String)
