/*
 * Holds app settings and counters with defaults in a data class whose equals and hashCode are
 * overridden to cover only some fields, while the generated copy and toString still cover all
 * thirteen properties.
 */
package com.branedor.camera.rest.models.pojo

data class Meta(
    var needToOpen: Boolean = false,
    var swipeShowCounter: Int = 0,
    var maxVideoLength: Int = 29,
    var maxShareCount: Int = 5,
    var isSimpleReturn: Boolean = false,
    var isFirstStart: Boolean = true,
    var participantsCount: Int = 8,
    var participantsGhostCount: Int = 6,
    var isGridFirst: Boolean = false,
    var forceCameraHelp: Boolean = false,
    var showCloseDialogForCamera: Boolean = true,
    var uuid: String? = null,
    var isNeedShowHelpGrid: Boolean = true
) {
    companion object {
        const val MAX_SWIPE_SHOW = 1
        const val LIMIT = 50
    }

    /**
     * Compares eight fields, including swipeShowCounter, and ignores maxShareCount, isFirstStart,
     * participantsGhostCount, forceCameraHelp and uuid.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Meta

        if (needToOpen != other.needToOpen) return false
        if (swipeShowCounter != other.swipeShowCounter) return false
        if (maxVideoLength != other.maxVideoLength) return false
        if (isSimpleReturn != other.isSimpleReturn) return false
        if (participantsCount != other.participantsCount) return false
        if (isGridFirst != other.isGridFirst) return false
        if (showCloseDialogForCamera != other.showCloseDialogForCamera) return false
        if (isNeedShowHelpGrid != other.isNeedShowHelpGrid) return false

        return true
    }

    /**
     * Hashes seven of the fields that equals compares, leaving out swipeShowCounter; since every
     * hashed field is also compared, objects that equals treats as equal get equal hashes.
     */
    override fun hashCode(): Int {
        var result = needToOpen.hashCode()
        result = 31 * result + maxVideoLength
        result = 31 * result + isSimpleReturn.hashCode()
        result = 31 * result + participantsCount
        result = 31 * result + isGridFirst.hashCode()
        result = 31 * result + showCloseDialogForCamera.hashCode()
        result = 31 * result + isNeedShowHelpGrid.hashCode()

        return result
    }


}
