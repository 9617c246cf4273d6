/*
 * Text watcher that, after each edit, hides the given view when the view's own text is empty and
 * shows it otherwise; it checks the view's text, not the Editable passed in.
 */
package ak.im.ui.activity

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import views.gone
import views.visible

class VisibilityTextWatcher(private val view: TextView) : TextWatcher {
    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

    }

    override fun afterTextChanged(p0: Editable?) {
        if(view.text.isNullOrEmpty()) view.gone() else view.visible()
    }
}
