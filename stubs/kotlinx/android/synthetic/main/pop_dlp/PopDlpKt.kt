// Stands in for the view accessors that the Kotlin Android Extensions generated from layout pop_dlp, read on a layout container.
package kotlinx.android.synthetic.main.pop_dlp

import android.widget.ImageView
import android.widget.TextView
import app.im.R
import kotlinx.android.extensions.LayoutContainer

val LayoutContainer.ivFileThumb: ImageView get() = containerView!!.findViewById(R.id.ivFileThumb)
val LayoutContainer.tvFileName: TextView get() = containerView!!.findViewById(R.id.tvFileName)
val LayoutContainer.tvFileSize: TextView get() = containerView!!.findViewById(R.id.tvFileSize)
val LayoutContainer.tvDLPSendTarget: TextView get() = containerView!!.findViewById(R.id.tvDLPSendTarget)
val LayoutContainer.tvDLPSetting: TextView get() = containerView!!.findViewById(R.id.tvDLPSetting)
val LayoutContainer.tvDLPCancel: TextView get() = containerView!!.findViewById(R.id.tvDLPCancel)
val LayoutContainer.tvDLPDirectSend: TextView get() = containerView!!.findViewById(R.id.tvDLPDirectSend)
