/*
 * Persists a single AlbumEntity through BaseStorage under a fixed key, in a preferences file named
 * after the class, and keeps one lazily created instance in the companion. Callers set it up with
 * initStorage before reading the companion's allData, which is null until then.
 */
package com.branedor.camera.model

import android.content.Context

import com.branedor.camera.model.db.entity.AlbumEntity
import com.branedor.common.storage.BaseStorage
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

class CurrentAlbumStorage (context: Context) : BaseStorage<AlbumEntity>(context) {

    override fun getPreferencesFileName(): String {
        return this.javaClass.simpleName
    }

    override fun getPreferencesKeyName(): String {
        return KEY
    }

    override fun getChildClass(): Type {
        return object : TypeToken<AlbumEntity>() {}.type
    }

    /**
     * Whenever value is non-null, complete is invoked here, on the caller's thread, once the base
     * save has updated the cache; the base save is given none, so it runs once.
     */
    override fun saveData(value: AlbumEntity?, complete: ((AlbumEntity) -> Unit)?) {
        super.saveData(value, null)

        if (value != null) {
            complete?.invoke(value)
        }
    }

    /**
     * Applies complete to the current value and saves the result; if there is no current value,
     * complete is never called and nothing is saved.
     */
    override fun changeAndSaveData(complete: ((AlbumEntity) -> AlbumEntity)) {

        val data = allData

        if (data != null) {
            super.saveData(complete.invoke(data), null)
        }

    }

    companion object {
        private const val KEY = "album_storage"
        var instance: CurrentAlbumStorage? = null
            private set

        fun initStorage(context: Context): CurrentAlbumStorage {
            if (instance == null) {
                instance = CurrentAlbumStorage(context)

                // Reads allData once right after construction; the returned value is discarded.
                instance?.allData
            }
            return instance!!
        }

        val allData: AlbumEntity?
            get() = instance?.allData
    }
}
