package com.branedor.common.storage

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.concurrent.Executors

/**
 * Keeps one value of type T cached in memory and stores it as JSON under a single key in a private
 * preferences file.
 */
abstract class BaseStorage<T> protected constructor(context: Context) {
    private val sharedPreferences: SharedPreferences
    private val gson: Gson
    protected var data: T? = null

    protected abstract fun getPreferencesKeyName(): String
    protected abstract fun getPreferencesFileName(): String
    protected abstract fun getChildClass(): Type
    protected open fun getDefaultData(): T? {
        return null
    }

    /**
     * The cache is updated at once, but the disk write runs on the storages' writer thread, so
     * reads in between are served from the cache and writes land in the order they were made.
     * complete gets a non-null value once it is written.
     */
    open fun saveData(value: T? = data, complete: ((T) -> Unit)? = null) {
        data = value
        writer.execute(object : Runnable {
            override fun run() {
                val json = gson.toJson(value)
                sharedPreferences.edit().putString(getPreferencesKeyName(), json).apply()
                value?.let { complete?.invoke(it) }
            }
        })
    }

    /**
     * When nothing is cached or stored, this starts from getDefaultData(). If that is also null,
     * nothing is saved.
     */
    open fun changeAndSaveData(complete: (T) -> T) {
        if (allData == null) {
            data = getDefaultData()
        }
        allData?.let {
            saveData(complete(it))
        }
    }

    fun removeAll() {
        data = null
        // This writes an empty string rather than removing the key. Gson parses that as null, so
        // the next read yields null. commit() blocks until the write is done.
        sharedPreferences.edit().putString(getPreferencesKeyName(), "").commit()
    }

    /**
     * The cached value wins. Otherwise the stored JSON is parsed with childClass, and a parse
     * failure leaves the cache null.
     */
    open val allData: T?
        get() {
            var data = data
            if (data != null) {
                return data
            }
            try {
                val json = sharedPreferences.getString(getPreferencesKeyName(), null)
                data = gson.fromJson(json, getChildClass())
                this.data = data
            } catch (e: Exception) {
                e.printStackTrace()
                val type = object : TypeToken<T>() {}.rawType
            }
            return this.data
        }

    /**
     * This runs in the base constructor, so getPreferencesFileName() must not rely on subclass
     * fields, which are not yet initialised.
     */
    init {
        sharedPreferences = context.getSharedPreferences(getPreferencesFileName(), Context.MODE_PRIVATE)
        gson = Gson()
    }

    companion object {
        /** One thread for every storage's writes, so they are never reordered. */
        private val writer = Executors.newSingleThreadExecutor()
    }
}
