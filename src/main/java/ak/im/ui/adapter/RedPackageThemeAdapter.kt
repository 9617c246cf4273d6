/*
 * Shows red packet themes as thumbnails and draws a border on one selected entry. Callers fill the
 * list with addData, mark the current choice with setThemeSelected and install one shared click
 * listener. Each bound row stores its theme in the view tag, so that listener can tell which theme
 * was clicked from the view it receives.
 */
package ak.im.ui.adapter

import app.im.R
import ak.im.sdk.manager.GlideImageManager
import im.ui.view.RoundImageView
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.redpacket.RedPacketTheme

class RedPackageThemeAdapter(private val context: Context) : RecyclerView.Adapter<RedPackageThemeAdapter.ThemeViewHolder>() {

    class ThemeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Replaced as a whole by addData.
     */
    private var themeList: MutableList<RedPacketTheme> = mutableListOf()

    private var onItemClickListener: View.OnClickListener?=null

    /**
     * Index of the bordered item; it starts at 0, so the first theme is bordered until
     * setThemeSelected matches another, and addData does not reset it.
     */
    private var selectedPosition = 0

    fun addData(redPackageThemeList: List<RedPacketTheme>) {
        themeList.clear()
        themeList.addAll(redPackageThemeList)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return themeList.size
    }

    fun setOnItemClickListener(onCLickListener: View.OnClickListener) {
        this.onItemClickListener = onCLickListener
    }

    /**
     * Matches with ==, so RedPacketTheme equality decides; if several entries are equal the last
     * one wins, and a null or unmatched theme leaves the selection unchanged.
     */
    fun setThemeSelected(theme: RedPacketTheme?) {
        themeList.forEachIndexed { index, redPacketTheme ->
            if (redPacketTheme == theme) {
                selectedPosition = index
                notifyDataSetChanged()
            }
        }

    }

    override fun onBindViewHolder(holder: ThemeViewHolder, position: Int) {
        holder.itemView.setOnClickListener(onItemClickListener)
        // Loads the theme's url.x0 image, with a default thumbnail while it loads or if it is
        // missing.
        GlideImageManager.getInstance().displayImage(themeList[position].url.x0, R.drawable.ic_default_red_packet_thumb, holder.itemView.findViewById<RoundImageView>(R.id.mIVReadPackageThumb))
        holder.itemView.findViewById<RoundImageView>(R.id.mIVReadPackageThumb).setMBorderExist(position == selectedPosition)
        // The tag is what the shared click listener reads to find the clicked theme.
        holder.itemView.tag = themeList[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThemeViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.item_redpackage_theme, parent, false)
        return ThemeViewHolder(view)
    }
}
