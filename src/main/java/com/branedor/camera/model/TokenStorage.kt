/*
 * Persists a nullable token string through BaseStorage and keeps one shared instance, created on
 * the first initStorage call and reused afterwards.
 */
package com.branedor.camera.model

import android.content.Context

import com.branedor.common.storage.BaseStorage
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

/**
 *
 * Class helps storing and accessing Token easily
 *
 * */
class TokenStorage (context: Context) : BaseStorage<String?>(context) {

    override fun getPreferencesFileName(): String {
        return this.javaClass.simpleName
    }

    override fun getPreferencesKeyName(): String {
        return KEY
    }

    override fun getChildClass(): Type {
        return object : TypeToken<String?>() {}.type
    }

    companion object {
        private const val KEY = "token_storage"
        var instance: TokenStorage? = null
            private set

        fun initStorage(context: Context): TokenStorage {
            if (instance == null) {
                instance = TokenStorage(context)
            }
            return instance!!
        }

        /**
         * True only when the storage is initialised and the stored string is non-null and
         * non-empty; before initStorage it returns false.
         */
        fun isLoggedIn(): Boolean {
            return instance?.allData?.isNotEmpty() ?: false
        }
    }
}
