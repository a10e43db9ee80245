package com.brivetor.player.ui

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.lusoplay.player.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.BaseActivity
import unnamed.Channel
import unnamed.ChannelContexts
import unnamed.ContentKind
import unnamed.Prefs
import unnamed.FallbackRenderersFactory
import unnamed.FocusChangeHandler
import unnamed.XtreamApi
import unnamed.loadMultiView
import unnamed.xtreamSource

/**
 * Several live channels at once, one tile per connection the line allows. The selected tile is
 * heard, the others play muted; a long press changes, enlarges or removes a tile's channel, and the
 * channels are remembered in "multiview_channels".
 */
class MultiViewActivity : BaseActivity() {
    /** One tile: its channel, the view that shows it and the player that plays it. */
    class Tile(var channel: Channel, @JvmField val view: View?, @JvmField val player: ExoPlayer)

    lateinit var prefs: Prefs
    /** The channels to choose from: those handed on by the opening screen, else all live channels. */
    var channels: List<Channel> = emptyList()
    var maxViews = 0
    var selectedTile = 0
    val tiles = ArrayList<Tile>()
    /** The tile shown alone after "Ampliar", or -1. */
    private var enlargedTile = -1
    private var api: XtreamApi? = null
    private lateinit var grid: GridLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_multiview)
        grid = findViewById(R.id.multiview_grid)
        prefs = Prefs(this)
        api = xtreamSource(this)
        channels = ChannelContexts.get(intent.getStringExtra("channelContextToken")).orEmpty()
        lifecycleScope.launch {
            if (channels.isEmpty()) {
                channels = withContext(Dispatchers.IO) {
                    runCatching { api?.getItemsByCategory(ContentKind.LIVE, "") }.getOrNull().orEmpty()
                }
            }
            loadMultiView(this@MultiViewActivity)
        }
    }

    /** Adds a tile playing channel, while the line has a connection for it; save remembers the tiles. */
    fun addChannel(channel: Channel, save: Boolean) {
        if (tiles.size >= maxViews) return
        val view = LayoutInflater.from(this).inflate(R.layout.item_multiview_tile, grid, false)
        val player = ExoPlayer.Builder(this, FallbackRenderersFactory(this)).build()
        player.volume = 0f
        view.findViewById<PlayerView>(R.id.multiview_player).apply {
            useController = false
            this.player = player
        }
        val tile = Tile(channel, view, player)
        val label = view.findViewById<TextView>(R.id.multiview_label)
        view.setOnClickListener { selectTile(tiles.indexOf(tile)) }
        view.setOnLongClickListener { showTileMenu(tile); true }
        view.onFocusChangeListener = FocusChangeHandler(label, this, 3)
        tiles.add(tile)
        play(tile)
        if (save) {
            remember()
            layoutTiles()
            selectTile(tiles.size - 1)
            view.requestFocus()
        }
    }

    private fun play(tile: Tile) {
        val url = api?.getStreamUrl(tile.channel) ?: return
        tile.player.setMediaItem(MediaItem.fromUri(url))
        tile.player.prepare()
        tile.player.play()
    }

    /** The tiles in a grid of two columns (one tile alone when enlarged), then a cell to add a channel while there is room. */
    fun layoutTiles() {
        grid.removeAllViews()
        val shown = if (enlargedTile in tiles.indices) listOf(tiles[enlargedTile]) else tiles
        val cells = shown.mapNotNull { it.view }.toMutableList()
        if (shown === tiles && tiles.size < maxViews) {
            cells.add(TextView(this).apply {
                text = "+ Adicionar canal"
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                isFocusable = true
                setOnClickListener { chooseChannel { addChannel(it, true) } }
            })
        }
        grid.columnCount = if (cells.size > 1) 2 else 1
        for (cell in cells) {
            val params = GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f))
            params.width = 0
            params.height = 0
            grid.addView(cell, params)
        }
    }

    /** Only the selected tile is heard, and it is framed in the accent colour. */
    fun updateSelection() {
        tiles.forEachIndexed { i, tile ->
            tile.player.volume = if (i == selectedTile) 1f else 0f
            tile.view?.isSelected = i == selectedTile
            tile.view?.setBackgroundColor(if (i == selectedTile) prefs.accentColor() else Color.BLACK)
        }
    }

    fun updateTileLabels() {
        tiles.forEachIndexed { i, tile ->
            tile.view?.findViewById<TextView>(R.id.multiview_label)?.text =
                (if (i == selectedTile) "🔊 " else "") + tile.channel.name
        }
    }

    /** Selects the tile at index, the one heard; -1 selects none. */
    fun selectTile(index: Int) {
        selectedTile = index
        updateSelection()
        updateTileLabels()
    }

    private fun showTileMenu(tile: Tile) {
        val index = tiles.indexOf(tile)
        val enlarge = if (enlargedTile == index) "Reduzir" else "Ampliar"
        AlertDialog.Builder(this)
            .setTitle(tile.channel.name)
            .setItems(arrayOf("Mudar canal", enlarge, "Remover canal")) { _, which ->
                when (which) {
                    0 -> chooseChannel {
                        tile.channel = it
                        play(tile)
                        remember()
                        updateTileLabels()
                    }
                    1 -> {
                        enlargedTile = if (enlargedTile == index) -1 else index
                        layoutTiles()
                        selectTile(index)
                    }
                    else -> {
                        tile.player.release()
                        tiles.remove(tile)
                        enlargedTile = -1
                        remember()
                        layoutTiles()
                        selectTile(if (tiles.isEmpty()) -1 else 0)
                    }
                }
            }
            .show()
    }

    private fun chooseChannel(onChosen: (Channel) -> Unit) {
        AlertDialog.Builder(this)
            .setTitle("Escolher canal")
            .setItems(channels.map { it.name }.toTypedArray()) { _, which -> onChosen(channels[which]) }
            .show()
    }

    private fun remember() {
        prefs.preferences.edit().putString("multiview_channels", tiles.joinToString(",") { it.channel.id }).apply()
    }

    override fun onDestroy() {
        tiles.forEach { it.player.release() }
        super.onDestroy()
    }

    companion object {
        /** A tile's label gaining or losing focus (FocusChangeHandler). */
        @JvmStatic
        fun onLabelFocus(label: TextView, activity: MultiViewActivity, hasFocus: Boolean) {
            // The focused tile's label stands out in the accent colour; the others fade a little.
            label.setBackgroundColor(if (hasFocus) activity.prefs.accentColor() else Color.argb(153, 0, 0, 0))
            label.alpha = if (hasFocus) 1f else 0.8f
        }
    }
}
