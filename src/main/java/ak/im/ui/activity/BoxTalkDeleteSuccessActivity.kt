/*
 * Shows a delete-confirmation screen whose message is formatted with the "name" string extra; the
 * back and go buttons both just close it.
 */
package ak.im.ui.activity

import app.im.R
import ak.im.utils.ResourceUtils
import im.ui.view.CustomTextView
import android.os.Bundle
import android.view.Window

class BoxTalkDeleteSuccessActivity:BoxTalkManagerBaseActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_box_delete_success)
        findViewById<CustomTextView>(R.id.name).text= ResourceUtils.getString(context, R.string.boxtalk_manage_18,intent.getStringExtra("name"))
        findViewById<CustomTextView>(R.id.back).setOnClickListener { finish() }
        findViewById<CustomTextView>(R.id.go).setOnClickListener { finish() }
    }
}
