package com.branedor.common.bus

/**
 * An event that carries a dialog message, an optional title and a close-the-app flag.
 */
data class DialogMessageEvent(var title: String? = null, val message: String, var shouldCloseTheApp: Boolean = false)
