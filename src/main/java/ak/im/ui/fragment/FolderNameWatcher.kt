/*
 * Keeps the folder name within the configured maximum length and copies each accepted value into
 * the host activity's currentInput and into its userFolderItem's name. Only afterTextChanged does
 * any work.
 */
package ak.im.ui.fragment

import ak.im.ui.activity.UserFolderBaseActivity
import ak.im.uitls.AKCAppConfiguration
import android.text.Editable
import android.text.TextWatcher

class FolderNameWatcher(private val fragment: CreateUserFolderFragment):TextWatcher {

    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {

    }

    /**
     * 监听名称的变化
     * */
    override fun afterTextChanged(editable: Editable?) {
        with(fragment){
            val stringNow = editable.toString()
            val strLength = stringNow.length
            val maxCount = AKCAppConfiguration.session_folder_max_namelength()

            // With a maximum of 20, pasting 25 characters resets the text to its first 20, which
            // fires afterTextChanged again at length 20 and saves that value. The return keeps the
            // oversized text from being saved, and the cursor is placed at the end.
            if (strLength > maxCount){
                editText?.apply {
                    val resultStr = stringNow.substring(0, maxCount)
                    setText(resultStr)
                }
                editText?.setSelection(maxCount)

                return
            }

            (activity as UserFolderBaseActivity).currentInput = stringNow
            (activity as UserFolderBaseActivity).userFolderItem?.name = stringNow
        }
    }

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {

    }
}
