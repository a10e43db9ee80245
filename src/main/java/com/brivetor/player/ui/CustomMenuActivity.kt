package com.brivetor.player.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lusoplay.player.R
import kotlinx.coroutines.launch
import unnamed.BaseActivity
import unnamed.ContentKind
import unnamed.CustomMenu
import unnamed.CustomMenuItem
import unnamed.CustomMenuLoadCoroutine
import unnamed.LoadedMenu
import unnamed.LocalLibrary
import unnamed.Channel
import unnamed.CustomMenuAdapter
import unnamed.PosterItem
import unnamed.Prefs
import unnamed.parseCustomMenu
import unnamed.xtreamSource

/**
 * The operator's own menu (a section of the main menu): its entries from the root, or from the
 * folder given as "menu_root"; a folder opens in place, a channel plays.
 */
class CustomMenuActivity : BaseActivity() {
    var menu: CustomMenu? = null
    var mappings: Map<String, Channel> = emptyMap()
    lateinit var loading: View
    lateinit var empty: TextView
    /** The folders opened, the last one shown. */
    val path = ArrayList<CustomMenuItem>()
    /** 1 when the screen was opened on a folder: back leaves the screen from that folder. */
    var mode = 0
    private lateinit var list: RecyclerView
    private lateinit var title: TextView
    private lateinit var library: LocalLibrary

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_menu)
        loading = findViewById(R.id.custom_menu_loading)
        empty = findViewById(R.id.custom_menu_empty)
        title = findViewById(R.id.custom_menu_title)
        list = findViewById(R.id.custom_menu_list)
        list.layoutManager = LinearLayoutManager(this)
        library = LocalLibrary(this)
        val childId = intent.getStringExtra("menu_root")
        lifecycleScope.launch { CustomMenuLoadCoroutine(this@CustomMenuActivity, childId) }
    }

    /** Blocking: the menu of the "custom_menu" setting with its channels; null without one or when it cannot be read. */
    fun loadCustomMenu(): LoadedMenu? {
        val text = Prefs(this).preferences.getString("custom_menu", "").orEmpty()
        if (text.isBlank()) return null
        val live = runCatching { xtreamSource(this)?.getItemsByCategory(ContentKind.LIVE, "") }.getOrNull().orEmpty()
        return runCatching { parseCustomMenu(text, live) }.getOrNull()
    }

    /** Shows the entries of the last folder opened, or of the root. */
    fun render() {
        val folder = path.lastOrNull()
        title.text = folder?.title ?: "Menu"
        val entries = menu?.children(folder?.id ?: "").orEmpty()
        val items = entries.map { PosterItem(it.title, it.subtitle, it.label, it.icon, mappings[it.id]) }
        val adapter = CustomMenuAdapter(mode, { library.isFavourite(it) }) { item -> open(entries[items.indexOf(item)], item.channel) }
        adapter.items = items
        list.adapter = adapter
        empty.text = "Sem conteúdo aqui."
        empty.visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE
    }

    /** A channel plays in the player; anything else is a folder and opens here. */
    private fun open(entry: CustomMenuItem, channel: Channel?) {
        if (channel == null) {
            path.add(entry)
            render()
            return
        }
        val url = xtreamSource(this)?.getStreamUrl(channel) ?: return
        startActivity(Intent(this, PlayerActivity::class.java)
            .putExtra("url", url).putExtra("title", channel.name).putExtra("live", channel.kind == ContentKind.LIVE)
            .putExtra("streamId", channel.id).putExtra("kind", channel.kind.name).putExtra("icon", channel.icon))
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back goes up a folder, but not above the one the screen was opened on.
        if (path.size > mode) {
            path.removeAt(path.size - 1)
            render()
        } else {
            super.onBackPressed()
        }
    }
}
