/*
 * Builds a two-level workspace screen. The outer list shows one row per category. Each row holds a
 * nested grid RecyclerView whose AppListAdapter is created once with the holder and then reused.
 * Binding a category copies its apps into that nested adapter, passes the outer click listener
 * down to it, and sets the grid's column count from the category. Each tapped app view carries its
 * AKExternalApp in its tag, so a single listener serves every app.
 */
package app.ui.adapter

import app.im.R
import ak.im.module.AKExternalApp
import ak.im.module.AKWorkspaceApplicationCategory
import ak.im.sdk.manager.GlideImageManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import views.ViewUtils

class WorkspaceAdapter(
    context: Context,
    private val catList: ArrayList<AKWorkspaceApplicationCategory>
) : RecyclerView.Adapter<WorkspaceAdapter.CategoryViewHolder>() {
    open class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.tv_title)
        var foldUp: TextView = itemView.findViewById(R.id.tv_arrow)
        var apps: RecyclerView = itemView.findViewById(R.id.mRVApprovalNotification)

        /**
         * The nested adapter and a 4-column grid are set up only once per holder. onBindViewHolder
         * later reuses them by refreshing the data and changing the span count.
         */
        init {
            apps.adapter = AppListAdapter(itemView.context, ArrayList())
            apps.layoutManager = GridLayoutManager(itemView.context, 4)
        }

    }

    open class AppListAdapter(
        private val context: Context,
        private var appList: ArrayList<AKExternalApp>
    ) : RecyclerView.Adapter<AppViewHolder>() {
        /**
         * Set only by refresh(cat). getItemCount reads its fold state, so refresh(cat) must run
         * before the nested list is laid out.
         */
        private var category: AKWorkspaceApplicationCategory? = null
        private var appClickListener: View.OnClickListener? = null
        private val inflater = LayoutInflater.from(context)

        override fun getItemCount(): Int {
            // When the category is folded, at most 8 apps are shown. For example, 11 apps folded
            // gives 8 items, and unfolded gives 11.
            return if (!category?.isFoldUp!!) appList.size else appList.size.coerceAtMost(8)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
            val view = inflater.inflate(R.layout.workspace_app_item, parent, false)
            return AppViewHolder(view)
        }

        override fun onBindViewHolder(holder: AppViewHolder, pos: Int) {
            val app = appList[pos]
            holder.name.text = app.name
            holder.iView.tag = app
            holder.iView.setOnClickListener(appClickListener)
            // A local app that has not been configured shows its bundled icon resource at a fixed
            // 32 dp size instead of a loaded image.
            if (app.isLocalApp && !app.isConfigured){
                val p = holder.logo.layoutParams
                p.width = ViewUtils.dp2px(32f, context)
                p.height = ViewUtils.dp2px(32f, context)
                holder.logo.layoutParams = p
                GlideImageManager.getInstance().displayResourceImage(holder.logo,app.iconRes)
            }else{
                setIcon(app, holder)
            }
        }

        fun refresh(cat: AKWorkspaceApplicationCategory) {
            category = cat
            appList.clear()
            appList.addAll(cat.apps)
            notifyDataSetChanged()
        }

        /**
         * Replaces only the app list and leaves the stored category, and so its fold state,
         * unchanged.
         */
        fun refresh(appList: List<AKExternalApp>) {
            this.appList.clear()
            this.appList.addAll(appList)
            notifyDataSetChanged()
        }

        fun setAppClickListener(listener: View.OnClickListener?) {
            this.appClickListener = listener
        }

        fun getAppClickListener(): View.OnClickListener? {
            return appClickListener
        }


        /**
         * App type 3 maps to the bot icon, type 2 to the channel icon, and any other type to the
         * generic app icon.
         */
        fun setIcon(app: AKExternalApp, holder: AppViewHolder) {
            // The app type picks the fallback icon
            GlideImageManager.getInstance().displayImage(app.iconUrl,
                when (app.appType) {
                    3 -> R.drawable.ic_default_bot
                    2 -> R.drawable.ic_default_channel
                    else -> R.drawable.ic_default_app
                }, holder.logo
            )
        }
    }

    /**
     * One listener shared by every category row. It is handed to each nested adapter on bind, so
     * changing it affects only rows bound after the change.
     */
    private var clickListener: View.OnClickListener? = null

    private val inflater = LayoutInflater.from(context)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = inflater.inflate(R.layout.workspace_item, parent, false)
        return CategoryViewHolder(view)
    }

    override fun getItemCount(): Int {
        return catList.size
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, pos: Int) {

        val category = catList[pos]

        holder.title.text = category.name

        // The holder's init always installs an AppListAdapter, and the type check guards the cast
        // before refreshing it.
        val appAdapter = holder.apps.adapter as RecyclerView.Adapter<*>
        if (appAdapter is AppListAdapter) {
            appAdapter.let {
                it.refresh(category)
                it.setAppClickListener(clickListener)
            }
        }
        val lm = holder.apps.layoutManager
        if (lm is GridLayoutManager) {
            // Overrides the 4 columns set in the holder's init with the category's own column
            // count, on every bind.
            lm.spanCount = category.defaultColumn
        }

    }

    /**
     * Copies the new categories into the list passed to the constructor instead of replacing the
     * reference.
     */
    fun refresh(catList: ArrayList<AKWorkspaceApplicationCategory>) {
        this.catList.clear()
        this.catList.addAll(catList)
        notifyDataSetChanged()
    }

    /**
     * Sets the same field as setMClickListener but does not accept null.
     */
    fun setClickListener(mClickListener: View.OnClickListener) {
        this.clickListener = mClickListener
    }

    fun setMClickListener(listener: View.OnClickListener?) {
        this.clickListener = listener
    }

    fun getMClickListener(): View.OnClickListener? {
        return clickListener
    }

    open class AppViewHolder(iv: View) : RecyclerView.ViewHolder(iv) {
        var iView: View = iv
        var name: TextView = iv.findViewById(R.id.tv_name)
        var logo: ImageView = iv.findViewById(R.id.iv_app_logo)

    }

    /**
     * Finds the category's row with equals and rebinds only that row, for example after its fold
     * state changes.
     */
    fun notifyItemChanged(cat: AKWorkspaceApplicationCategory) {
        notifyItemChanged(catList.indexOf(cat))
    }

}
