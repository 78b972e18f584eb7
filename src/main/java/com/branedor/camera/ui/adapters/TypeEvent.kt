package com.branedor.camera.ui.adapters

/** Type of action on an item */
enum class TypeEvent {
    /**
     * Adding a constant breaks exhaustive when expressions over this type.
     */
    DELETE, FAV, SHARE
}
