// Stands in for the view accessors that the Kotlin Android Extensions generated from layout item_radio, read on a layout container.
package kotlinx.android.synthetic.main.item_radio

import android.widget.ImageView
import android.widget.TextView
import app.im.R
import kotlinx.android.extensions.LayoutContainer

val LayoutContainer.tVTitle: TextView get() = containerView!!.findViewById(R.id.tVTitle)
val LayoutContainer.iVRadio: ImageView get() = containerView!!.findViewById(R.id.iVRadio)
