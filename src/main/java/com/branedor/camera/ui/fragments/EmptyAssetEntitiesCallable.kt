/*
 * Returns a fresh empty asset entity list on every call.
 */
package com.branedor.camera.ui.fragments

import com.branedor.camera.model.db.entity.AssetEntity
import java.util.concurrent.Callable

internal object EmptyAssetEntitiesCallable : Callable<ArrayList<AssetEntity>> {
    override fun call() = arrayListOf<AssetEntity>()
}
