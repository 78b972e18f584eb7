/*
 * Persists the logged-in User through BaseStorage and keeps one shared instance, created by the
 * first initStorage call, alongside a process-wide isIncognito flag.
 */
package com.branedor.camera.model

import android.content.Context

import com.branedor.camera.rest.models.pojo.User
import com.branedor.common.storage.BaseStorage
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

/**
 *
 * Class helps storing and accessing Logged in User easily
 *
 * */
class UserStorage (context: Context) : BaseStorage<User>(context) {

    /**
     * Every save, including one with a null value, clears isIncognito before handing the value and
     * the same callback to the base save.
     */
    override fun saveData(value: User?, complete: ((User) -> Unit)?) {
        isIncognito = false
        super.saveData(value, complete)
    }

    override fun getPreferencesFileName(): String {
        return this.javaClass.simpleName
    }

    override fun getPreferencesKeyName(): String {
        return KEY
    }

    override fun getChildClass(): Type {
        return object : TypeToken<User>() {}.type
    }

    companion object {
        private const val KEY = "album_storage"
        var instance: UserStorage? = null
            private set
        /**
         * Held in the companion, so it lives only in memory and is shared by all callers.
         */
        var isIncognito = false

        fun initStorage(context: Context): UserStorage {
            if (instance == null) {
                instance = UserStorage(context)
            }
            return instance!!
        }
    }
}
