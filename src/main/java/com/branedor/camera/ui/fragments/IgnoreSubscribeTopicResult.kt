/*
 * Completion listener for a topic subscribe task that ignores the outcome, success or failure.
 */
package com.branedor.camera.ui.fragments

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal object IgnoreSubscribeTopicResult : OnCompleteListener<Void> {
    override fun onComplete(it: Task<Void>) {}
}
