/*
 * Listens to a bubble showcase tip sequence and opens the album creation dialog once the user
 * skips it or moves past its last tip. The dialog is offered only when no current album data is
 * stored and the fragment is resumed. When the dialog reports a result, the fragment's what-next
 * dialog follows.
 */
package com.branedor.camera.ui.fragments

import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.ui.dialogs.CreateAlbumDialog
import com.branedor.common.utils.ResultListener
import com.elconfidencial.bubbleshowcase.BubbleShowCase
import com.elconfidencial.bubbleshowcase.BubbleShowCaseListener

internal class CreateAlbumAfterTipsListener(private val fragment: AlbumFragment) : BubbleShowCaseListener() {
    override fun onSkip() {
        super.onSkip()
        // If an album is already stored or the fragment is paused, skipping does nothing beyond
        // the base class.
        if (CurrentAlbumStorage.instance?.allData == null && fragment.isResumed) {
            CreateAlbumDialog.newInstance().withListener(object : ResultListener<Any> {
                override fun onResult(data: Any) {
                    fragment.showWhatNextDialog()
                }

            }).show(fragment.parentFragmentManager, "")
        }
    }

    override fun onNextAction(bubbleShowCase: BubbleShowCase) {
        super.onNextAction(bubbleShowCase)

        // Earlier tips only advance the sequence; the dialog is checked for just after the last
        // one.
        if (bubbleShowCase.isLastOfSequence) {
            if (CurrentAlbumStorage.instance?.allData == null && fragment.isResumed) {
                CreateAlbumDialog.newInstance().withListener(object : ResultListener<Any> {
                    override fun onResult(data: Any) {
                        fragment.showWhatNextDialog()
                    }

                }).show(fragment.parentFragmentManager, "")
            }
        }
    }
}
