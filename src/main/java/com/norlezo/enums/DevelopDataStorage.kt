/*
 * Keeps developer settings in a private SharedPreferences file, with typed setters that commit
 * synchronously and getters that fall back to fixed defaults when a key is absent. Building the
 * instance opens the file and pushes the stored auto-save flag and LFD file format into
 * DevelopDataHandler. The no-argument getInstance returns null until getInstance(context) has run
 * once.
 */
package com.norlezo.enums

import android.content.Context
import android.content.SharedPreferences
import com.norlezo.util.Logger

class DevelopDataStorage(context: Context) {
    private var mPreference: SharedPreferences? = null
    private var mContext: Context? = null
    /**
     * Name of the SharedPreferences file opened in setContextInfo, so all keys live in that one
     * file.
     */
    val PREFERENCES_NAME = "biomini_develop"
    /**
     * getString returns this "-1" instead of null when the key was never written.
     */
    private val DEFAULT_VALUE_STRING = "-1"
    /**
     * Stays null, so getStringSet returns null for a missing key.
     */
    private var DEFAULT_VALUE_STRINGSET: Set<String>? = null
    private var DEFAULT_VALUE_BOOLEAN = false
    private var DEFAULT_VALUE_INT = 0
    private var DEFAULT_VALUE_FLOAT = 0f
    private var DEFAULT_VALUE_LONG: Long = 0

    private val LFD_IMAGE_FILE_FORMAT_KEY = "lfd_file_format"
    private val SAVE_CAPTURE_IMAGE_KEY = "save_capture_image"


    companion object {
        @Volatile
        private var instance: DevelopDataStorage? = null
        @JvmStatic
        fun getInstance(): DevelopDataStorage? {
            // Never creates an instance, so callers must handle null before the first
            // getInstance(context) call.
            return instance
        }

        // Creates the instance on the first call and keeps it.
        @JvmStatic
        fun getInstance(context: Context): DevelopDataStorage? {
            instance = instance ?: DevelopDataStorage(context)
            return instance
        }
    }


    init {
        // Runs at construction so mPreference is set before any getter or setter dereferences it
        // with !!.
        setDefaultPrefValue(context)
    }

    fun setContextInfo(context: Context) {
        mContext = context
        // Calling this again with another context reopens the same named file, so stored values
        // are kept.
        mPreference = mContext!!.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    fun setDefaultPrefValue(context: Context) {
        Logger.start()
        setContextInfo(context)
        // Must follow setContextInfo because the getters read mPreference; if DevelopDataHandler
        // has no instance yet, the safe call skips the push and nothing is copied.
        DevelopDataHandler.getInstance()?.setAutoSaveCaptureImage(getAutoSaveCaptureImage())
        DevelopDataHandler.getInstance()?.setLfdImageFileFormat(getLfdImageFileFormat())
    }

    // set
    fun setString(key: String?, value: String?) {
        val editor = mPreference!!.edit()
        editor.putString(key, value)
        // commit writes to storage on the calling thread before returning, unlike apply.
        editor.commit()
    }

    fun setStringSet(key: String?, dataSet: Set<String>?) {
        val editor = mPreference!!.edit()
        editor.putStringSet(key, dataSet)
        editor.commit()
    }

    fun setBoolean(key: String?, value: Boolean) {
        val editor = mPreference!!.edit()
        editor.putBoolean(key, value)
        editor.commit()
    }

    fun setInt(key: String?, value: Int) {
        val editor = mPreference!!.edit()
        editor.putInt(key, value)
        editor.commit()
    }

    fun setLong(key: String?, value: Long) {
        val editor = mPreference!!.edit()
        editor.putLong(key, value)
        editor.commit()
    }

    fun setFloat(key: String?, value: Float) {
        val editor = mPreference!!.edit()
        editor.putFloat(key, value)
        editor.commit()
    }// get

    fun getString(key: String?): String? {
        return mPreference!!.getString(key, DEFAULT_VALUE_STRING)
    }

    fun getStringSet(key: String?): Set<String>? {
        return mPreference!!.getStringSet(key, DEFAULT_VALUE_STRINGSET)
    }

    fun getBoolean(key: String?): Boolean {
        return mPreference!!.getBoolean(key, DEFAULT_VALUE_BOOLEAN)
    }

    fun getInt(key: String?): Int {
        return mPreference!!.getInt(key, DEFAULT_VALUE_INT)
    }

    fun getLong(key: String?): Long {
        return mPreference!!.getLong(key, DEFAULT_VALUE_LONG)
    }

    fun getFloat(key: String?): Float {
        return mPreference!!.getFloat(key, DEFAULT_VALUE_FLOAT)
    }

    // remove
    fun removeKey(key: String?) {
        val editor = mPreference!!.edit()
        editor.remove(key)
        editor.commit()
    }

    // clear
    fun clear(context: Context?) {
        // Removes every key in this file, including the auto-save and LFD format settings, so
        // their getters return defaults afterwards.
        val editor = mPreference!!.edit()
        editor.clear()
        editor.commit()
    }

    fun setAutoSaveCaptureImage(value: Boolean) {
        setBoolean(SAVE_CAPTURE_IMAGE_KEY, value)
    }

    fun getAutoSaveCaptureImage(): Boolean {
        // Returns false when the flag was never stored.
        return mPreference!!.getBoolean(SAVE_CAPTURE_IMAGE_KEY, DEFAULT_VALUE_BOOLEAN)
    }

    fun setLfdImageFileFormat(value: Int) {
        setInt(LFD_IMAGE_FILE_FORMAT_KEY, value)
    }

    fun getLfdImageFileFormat(): Int {
        // Uses a literal 0 default, equal to DEFAULT_VALUE_INT, so an unset format reads as 0.
        return mPreference!!.getInt(LFD_IMAGE_FILE_FORMAT_KEY, 0)
    }
}
