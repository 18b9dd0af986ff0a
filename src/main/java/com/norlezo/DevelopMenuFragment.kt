/*
 * A developer settings screen that inflates its preferences from an XML resource, shows the values
 * kept in DevelopDataStorage on the file-format list and the capture switch, and writes user
 * changes back. The fragment lifecycle calls onAttach before onCreatePreferences, and that order
 * matters because the storage lookup dereferences the saved context with !!. Change events update
 * storage, and the capture switch also updates DevelopDataHandler. Click events hand image-file
 * and folder work to the hosting DevelopMenu, or clear the public Pictures folder here. The host
 * can push a score into a preference summary through updateLfdScore.
 */
package com.norlezo

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.norlezo.enums.DevelopDataHandler
import com.norlezo.enums.DevelopDataStorage
import com.norlezo.enums.DeviceDataHandler
import com.norlezo.util.Logger
import java.io.File

class DevelopMenuFragment : PreferenceFragmentCompat(), Preference.OnPreferenceChangeListener,
    Preference.OnPreferenceClickListener {

    /**
     * Event codes are derived from this base: FIRMWARE_UPDATE_EVENT is 5001 and
     * LFD_FROM_IMAGE_FILE_EVENT is 5002.
     */
    private val BASE_FILE_BROWSER_EVENT = 5000
    private val FIRMWARE_UPDATE_EVENT = BASE_FILE_BROWSER_EVENT + 1
    private val LFD_FROM_IMAGE_FILE_EVENT = BASE_FILE_BROWSER_EVENT + 2

    private var param1: String? = null
    private var param2: String? = null
    private var mContext: Context? = null
    private var mActivity: DevelopMenu? = null
    private var mDeviceDataHandler: DeviceDataHandler? = null
    private var mDevelopDataStorage: DevelopDataStorage? = null
    private var mLfdImageFileFormatPref: ListPreference? = null
    private var mLfdFromImageFilePref: Preference? = null
    private var mLfdFromFolderPref: Preference? = null
    private var mLfdScorePref: Preference? = null
    private var mSaveCaptureImagePref: SwitchPreference? = null
    private var mClearImageFolderPref: Preference? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.develop_menu_pref, rootKey)
        // Listeners and preference fields are bound before the storage and handler singletons are
        // looked up; pref() below needs both the fields and the storage.
        loadPreference()
        mDeviceDataHandler = DeviceDataHandler.getInstance();
        // mContext is set in onAttach, so this throws if the fragment is not attached.
        mDevelopDataStorage = DevelopDataStorage.getInstance( mContext!!);
        this.pref()
    }

    /**
     * The stored format number is used both as an index into the entry labels for the summary and
     * as the selected index. It must therefore lie in 0..entries.size-1. For example, a stored 1
     * shows the second entry's label.
     */
    private fun pref() {
        Logger.start()
        Logger.d("getLfdImageFileFormat : ${mDevelopDataStorage?.getLfdImageFileFormat()}")
        val value = mLfdImageFileFormatPref!!.getEntries()
        mLfdImageFileFormatPref!!.setSummary(value.get(mDevelopDataStorage!!.getLfdImageFileFormat()))
        mLfdImageFileFormatPref!!.setValueIndex(mDevelopDataStorage!!.getLfdImageFileFormat())


        Logger.d("getSaveCaptureImage : ${mDevelopDataStorage?.getAutoSaveCaptureImage()}")
        mSaveCaptureImagePref!!.setChecked(mDevelopDataStorage!!.getAutoSaveCaptureImage())
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        Logger.d("START! : ${preference.key}")
        if (preference.key == "pref_lfd_file_format") {
            Logger.d("pref_lfd_file_format is changed.")

            // The new value is parsed and later used as an entries index, so each entry value must
            // equal its position. A non-numeric value throws NumberFormatException.
            val what = Integer.parseInt(newValue as String)
            mDevelopDataStorage!!.setLfdImageFileFormat(what)

            val value = mLfdImageFileFormatPref!!.getEntries()
            mLfdImageFileFormatPref!!.setSummary(value.get(mDevelopDataStorage!!.getLfdImageFileFormat()))
            mLfdImageFileFormatPref!!.setValueIndex(mDevelopDataStorage!!.getLfdImageFileFormat())

            Logger.d("pref_lfd_file_format data check : ${mDevelopDataStorage!!.getLfdImageFileFormat()}")
        } else if (preference.key == "save_capture_image") {
            Logger.d("save_capture_image is changed.")
            mDevelopDataStorage!!.setAutoSaveCaptureImage(newValue as Boolean)

            // The handler gets the value read back from storage, not newValue, so it mirrors
            // whatever storage actually holds.
            DevelopDataHandler.getInstance()?.setAutoSaveCaptureImage(mDevelopDataStorage!!.getAutoSaveCaptureImage())
            Logger.d("saveCaptureImage data check : ${DevelopDataHandler.getInstance()?.getAutoSaveCaptureImage()}")
        }
        // Returning true lets the preference keep the new value. The pref_lfdscore key reaches
        // here too, with no other action.
        return true
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        Logger.d("START! : " + preference.key)
        when (preference.key) {
            "pref_lfd_from_image_file" -> {
                Logger.d("pref_lfd_from_image_file is clicked.")
                // The key is passed so the host can tell which preference asked for the file
                // chooser.
                mActivity?.showFileChooser( preference.key)
            }

            "pref_lfd_from_folder" -> {
                Logger.d("pref_lfd_from_folder is clicked.")
                mActivity?.doLfdFromFolder()
            }

            "clear_image_folder" -> {
                Logger.d("clear_image_folder is clicked.")
                clearImageFolder()
            }
        }
        return true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // This cast throws ClassCastException unless the host activity is a DevelopMenu.
        mActivity = context as DevelopMenu
    }

    private fun loadPreference() {
        Logger.d("START!")
        // Each lookup below is followed by !!, so every key must exist in develop_menu_pref or
        // inflation crashes.
        mLfdImageFileFormatPref = findPreference("pref_lfd_file_format")
        mLfdImageFileFormatPref!!.onPreferenceChangeListener = this

        mLfdFromImageFilePref = findPreference("pref_lfd_from_image_file")
        mLfdFromImageFilePref!!.onPreferenceClickListener = this

        mLfdFromFolderPref = findPreference("pref_lfd_from_folder")
        mLfdFromFolderPref!!.onPreferenceClickListener = this

        mLfdScorePref = findPreference("pref_lfdscore")
        mLfdScorePref!!.onPreferenceChangeListener = this

        mSaveCaptureImagePref = findPreference<SwitchPreference>("save_capture_image")
        mSaveCaptureImagePref!!.onPreferenceChangeListener = this

        mClearImageFolderPref = findPreference<Preference>("clear_image_folder")
        mClearImageFolderPref!!.onPreferenceClickListener = this
    }

    fun updateLfdScore(score: Int) {
        // Works only after onCreatePreferences has bound mLfdScorePref; an earlier call throws.
        mLfdScorePref!!.summary = "score : $score"
    }

    /**
     * Deletes the top-level entries of the public Pictures directory, then lists the directory
     * again to check the result and report it in a toast.
     */
    private fun clearImageFolder() {
        Logger.start()
        var result = false
        var folderPath =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .absolutePath
        val folderForder = File(folderPath)

        if (folderForder.exists()) {

            // listFiles gives null when the path is not a directory or cannot be read, and this is
            // treated as an empty folder.
            val filelist = folderForder.listFiles() ?: emptyArray()

            val filecount = filelist.size
            Logger.d("file count : $filecount")
            if (filelist.size == 0) {
                Toast.makeText(mContext, "File is not exist.", Toast.LENGTH_LONG).show()
                return
            } else if (filelist.size == 1 && filelist.get(0).name.equals(".thumbnails")) {
                Toast.makeText(mContext, "File is not exist.", Toast.LENGTH_LONG).show()
                return
            } else {
                var i = 0

                while (i < filecount) {
                    Logger.d("filelist[$i] : ${filelist.get(i).name}")
                    // delete returns false for a non-empty subdirectory. That result is ignored
                    // here and the relisting below catches it.
                    filelist.get(i).delete()
                    i++
                }
            }
            folderPath =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    .absolutePath
            val resultfilelist = File(folderPath).listFiles()
            Logger.d("resultfilelist count : ${resultfilelist.size}")
            // Because && binds tighter than ||, this reads as size 0 or (size 1 and .thumbnails).
            // For example, a leftover non-empty subfolder next to .thumbnails gives size 2 and the
            // "not complete" message.
            if (resultfilelist.size == 0 || resultfilelist.size == 1 && resultfilelist.get(0).name.equals(
                    ".thumbnails"
                )
            ) {
                result = true
            } else {
                result = false
            }

            if (result == true) {
                Toast.makeText(mContext, "Clear Image Folder is complete.", Toast.LENGTH_LONG)
                    .show()
            } else {
                Toast.makeText(mContext, "Clear Image Folder is not complete.", Toast.LENGTH_LONG)
                    .show()
            }
        } else {
            Toast.makeText(mContext, "File is not exist.", Toast.LENGTH_LONG).show()
        }
    }


    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        /**
         * The arguments bundle stores both strings under the ARG_PARAM keys, and onCreate reads
         * them back under the same keys.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            DevelopMenuFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
