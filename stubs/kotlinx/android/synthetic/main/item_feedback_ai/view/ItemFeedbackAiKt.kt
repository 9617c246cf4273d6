// Stands in for the view accessors that the Kotlin Android Extensions generated from layout item_feedback_ai, read on a view.
package kotlinx.android.synthetic.main.item_feedback_ai.view

import android.view.View
import android.widget.LinearLayout
import app.im.R

val View.ai_layout: LinearLayout get() = findViewById(R.id.ai_layout)
val View.normal_layout: LinearLayout get() = findViewById(R.id.normal_layout)
