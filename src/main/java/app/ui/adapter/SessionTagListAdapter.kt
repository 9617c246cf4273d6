/*
 * Binds session tags to rows in one of three modes chosen by type. Type 1 shows a name and a round
 * avatar, and tapping the row reports its position through closeFunction. Type 0 uses the
 * checkable layout but hides its title and checkbox. Any other type also shows a section title and
 * a checkbox wired to checkFunction. The caller installs both callbacks, either directly or
 * through setCheckFunction and setCloseFunction. moveItem reorders the backing list in place, and
 * avatars load through Glide, falling back to the item's default resource when there is no URL.
 */
package app.ui.adapter

import app.im.R
import ak.im.module.SessionModelForTag
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.Glide
import views.ViewUtils
import io.reactivex.functions.Function
import io.reactivex.functions.Function3
import java.util.ArrayList
import java.util.Collections

/**
 * type decides both which layout onCreateViewHolder inflates and which holder class
 * onBindViewHolder casts to, so both methods must see the same value.
 */
class SessionTagListAdapter(private var content: Activity, private val list: ArrayList<SessionModelForTag>, var type: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object

    inner class SimpleTagHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView
        val headView: ImageView

        init {
            nameView = itemView.findViewById(R.id.text_name)
            headView = itemView.findViewById(R.id.view_head)
        }
    }

    /**
     * Called with the position captured at bind time, the new checked state, and the item's name.
     */
    var checkFunction: Function3<Int, Boolean, String, String>? = null

    inner class CheckableTagHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView
        val nameView: TextView
        val chooseView: CheckBox
        val headView: ImageView

        init {
            titleView = itemView.findViewById(R.id.text_title)
            nameView = itemView.findViewById(R.id.text_name)
            chooseView = itemView.findViewById(R.id.check_box)
            headView = itemView.findViewById(R.id.view_head)
        }
    }

    /**
     * Each position gets its own view type, so holders are never shared between positions.
     * onCreateViewHolder picks the layout from type, not from this value.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Receives the row's current adapter position when a type-1 row is tapped.
     */
    var closeFunction: Function<Int, String>? = null

    private fun invokeCloseFunction(position: Int, view: View) {
        closeFunction?.let { function ->
            val s = function.apply(position)
        }
    }

    private fun invokeCheckFunction(position: Int, item: SessionModelForTag, button: CompoundButton, on: Boolean) {
        checkFunction?.let { function ->
            val s = function.apply(position, on, item.getName())
        }
    }


    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Moves the item one adjacent swap at a time instead of with a single swap, so each row in
     * between shifts by one and they keep their order. Moving from 1 to 4 swaps (1,2), (2,3),
     * (3,4); moving from 4 to 1 swaps (4,3), (3,2), (2,1). Both positions must be valid indices,
     * and equal positions swap nothing.
     */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        //交换数据位置
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(list, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(list, i, i - 1)
            }
        }
        //刷新位置交换
        notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * performClick toggles the checkbox, which fires its checked-change listener and so
     * invokeCheckFunction. This gives row taps and checkbox taps the same path.
     */
    private fun performChooseClick(holder: CheckableTagHolder, view: View) {
        holder.chooseView.performClick()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = list[position]
        Log.i("CreateSessionTagListAdapter", JSON.toJSONString(item))
        if (type == 1) {
            val simpleTagHolder = holder as SimpleTagHolder

            // Reads the position when the click happens and skips NO_POSITION, which the holder
            // reports while it is not tied to a current adapter row.
            simpleTagHolder.itemView.setOnClickListener { view: View ->
                val current = simpleTagHolder.adapterPosition
                if (current != RecyclerView.NO_POSITION) invokeCloseFunction(current, view)
            }
            simpleTagHolder.nameView.text = item.getName()
            val options = RequestOptions()
                .error(item.getDefaultId())
                .placeholder(item.getDefaultId())
                .transforms(CircleCrop())
            val uri: Any
            Log.debug("CreateSessionTagListAdapter", "name:" + item.getName() + ",url:" + item.url)
            // An empty URL loads the default resource id; otherwise the URL is loaded, with that
            // id as the placeholder during loading and on error. Glide.with(content) ties the
            // request to the activity's lifecycle.
            if (item.getUrl().length == 0) {
                uri = item.getDefaultId()
            } else {
                uri = item.getUrl()
            }
            Glide.with(content).load(uri).apply(options).into(simpleTagHolder.headView)
        } else {
            val itemHolder = holder as CheckableTagHolder
            itemHolder.nameView.text = item.getName()
            val options = RequestOptions()
                .error(item.getDefaultId())
                .placeholder(item.getDefaultId())
                .transforms(CircleCrop())
            val uri: Any
            if (item.getUrl().length == 0) {
                uri = item.getDefaultId()
            } else {
                uri = item.getUrl()
            }
            Glide.with(content).load(uri).apply(options).into(itemHolder.headView)
            if (type == 0) {
                ViewUtils.gone(itemHolder.titleView)
                ViewUtils.gone(itemHolder.chooseView)
            } else {
                // A showTitle of 1 or 2 picks one of the two section headings; any other value
                // hides the title.
                when (item.getShowTitle()) {
                    1 -> {
                        ViewUtils.visible(itemHolder.titleView)
                        itemHolder.titleView.text = ResourceUtils.getString(content, R.string.lng_session_folder_chat_types)
                    }
                    2 -> {
                        ViewUtils.visible(itemHolder.titleView)
                        itemHolder.titleView.text = ResourceUtils.getString(content, R.string.lng_session_folder_chats)
                    }
                    else -> {
                        ViewUtils.gone(itemHolder.titleView)
                    }
                }
                // Shows the stored isCheck value. The checked-change callback does not write back
                // to item.isCheck here, so the caller has to keep that state.
                itemHolder.chooseView.isChecked = item.isCheck
                itemHolder.chooseView.setOnCheckedChangeListener { button, on ->
                    invokeCheckFunction(position, item, button, on)
                }
                itemHolder.itemView.setOnClickListener { view: View -> performChooseClick(itemHolder, view) }
            }
        }
    }

    /**
     * Uses type rather than viewType, because viewType is just the position here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (type == 1) {
            val view: View = LayoutInflater.from(content).inflate(R.layout.session_tag_chose_list_item, parent, false)
            holder = SimpleTagHolder(view)
        } else {
            val view: View = LayoutInflater.from(content).inflate(R.layout.session_tag_list_item, parent, false)
            holder = CheckableTagHolder(view)
        }
        return holder
    }

    /** Sets [checkFunction] from a Kotlin function. */
    fun setCheckFunction(function: (Int, Boolean, String) -> String) {
        checkFunction = Function3 { position, checked, name -> function(position, checked, name) }
    }

    /** Sets [closeFunction] from a Kotlin function. */
    fun setCloseFunction(function: (Int) -> String) {
        closeFunction = Function { position -> function(position) }
    }
}
