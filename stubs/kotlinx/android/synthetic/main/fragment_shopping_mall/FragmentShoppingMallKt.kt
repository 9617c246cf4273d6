// Stands in for the view accessors that the Kotlin Android Extensions generated from layout fragment_shopping_mall, read on a fragment.
package kotlinx.android.synthetic.main.fragment_shopping_mall

import androidx.fragment.app.Fragment
import app.im.R


