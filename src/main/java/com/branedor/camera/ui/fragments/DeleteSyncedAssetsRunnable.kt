/*
 * For each given asset with a non-null id, calls the database client's assetsDeleteByExternalId
 * with that id; a null client skips the call.
 */
package com.branedor.camera.ui.fragments

import com.branedor.camera.model.db.DatabaseProvider
import com.branedor.camera.rest.models.pojo.Asset

internal class DeleteSyncedAssetsRunnable(private val list: ArrayList<Asset>) : Runnable {
    override fun run() {
        list.forEach {
            it.id()?.let {
                DatabaseProvider.client()?.assetsDeleteByExternalId(it)
            }
        }
    }

}
