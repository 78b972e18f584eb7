/*
 * Persists a single Meta object through BaseStorage under a fixed key, in a preferences file named
 * after the class, and keeps one shared instance in the companion. Unlike the other storages here,
 * it supplies a fresh Meta() as its default data.
 */
package com.branedor.camera.model

import android.content.Context

import com.branedor.camera.rest.models.pojo.Meta
import com.branedor.common.storage.BaseStorage
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

class MetaStorage (context: Context) : BaseStorage<Meta>(context) {

    override fun getPreferencesFileName(): String {
        return this.javaClass.simpleName
    }

    override fun getPreferencesKeyName(): String {
        return KEY
    }

    override fun getChildClass(): Type {
        return object : TypeToken<Meta>() {}.type
    }

    override fun getDefaultData(): Meta {
        return Meta()
    }

    companion object {
        private const val KEY = "meta"
        var instance: MetaStorage? = null
            private set

        fun initStorage(context: Context): MetaStorage {
            if (instance == null) {
                instance = MetaStorage(context)
            }
            return instance!!
        }

        /**
         * Null until initStorage has created the instance.
         */
        val allData: Meta?
            get() = instance?.allData
    }
}
