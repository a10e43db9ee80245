package unnamed

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lusoplay.player.R

object NavSetup {
    /**
     * Adds one entry per custom item after the last of the fixed views, in the same parent,
     * inflated from the given layout (with nav_icon and nav_label) and coloured like them. Each
     * gets its own id, so focus can be chained through it; on the rail it takes D-pad focus.
     * Returns the added views in order.
     */
    @JvmStatic
    fun arrange(
        activity: Activity,
        style: NavStyle,
        views: List<View>,
        items: List<NavLayout.Item>,
        layout: Int,
        color: Int,
        background: Drawable?,
        onClick: (NavLayout.Item) -> Unit,
    ): List<View> {
        if (items.isEmpty() || views.isEmpty()) return emptyList()
        val parent = views.last().parent as ViewGroup
        var index = parent.indexOfChild(views.last()) + 1
        return items.map { item ->
            val view = LayoutInflater.from(activity).inflate(layout, parent, false)
            view.id = View.generateViewId()
            view.findViewById<ImageView>(R.id.nav_icon).apply {
                setImageResource(R.drawable.ic_tv)
                imageTintList = ColorStateList.valueOf(color)
            }
            view.findViewById<TextView>(R.id.nav_label).apply {
                text = item.title
                setTextColor(color)
            }
            // Each entry needs its own drawable, so the given one is copied.
            background?.constantState?.newDrawable()?.mutate()?.let { view.background = it }
            view.contentDescription = item.title
            view.isFocusable = style == NavStyle.RAIL
            view.setOnClickListener { onClick(item) }
            parent.addView(view, index++)
            view
        }
    }

    /** The context the screen works in: the one it is given. */
    @JvmStatic
    fun wrapContext(context: Context): Context = context
}
