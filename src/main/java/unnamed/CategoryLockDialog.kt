/*
 * Loads the live categories on the IO dispatcher and shows them as a multi-choice dialog, with
 * boxes ticked for the ids that categoryLocks already holds. Ticking a box changes only a local
 * set. Nothing is stored until Save passes that set and an id-to-name map to setLockedCategories.
 */
package unnamed

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.brivetor.player.ui.SettingsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Caixa para escolher as categorias protegidas; a lista é obtida fora da thread principal. */
suspend fun showCategoryLockDialog(a: SettingsActivity) {
    val cats = withContext(Dispatchers.IO) {
        // A missing source and an empty list end the same way, in the toast and early return
        // below.
        xtreamSource(a)?.categories("live") ?: emptyList()
    }
    if (cats.isEmpty()) {
        Toast.makeText(a, "Não foi possível obter as categorias", Toast.LENGTH_SHORT).show()
        return
    }
    // Edits go to this copy, so Cancel leaves categoryLocks untouched.
    val protected = a.categoryLocks.lockedCategoryIds().toMutableSet()
    val names = cats.map { it.name }.toTypedArray()
    val checked = BooleanArray(cats.size) { cats[it].id in protected }
    AlertDialog.Builder(a)
        .setTitle("Categorias protegidas")
        .setMultiChoiceItems(names, checked) { _, i, on ->
            val c = cats[i]
            if (on) protected += c.id else protected -= c.id
        }
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Guardar") { _, _ ->
            a.categoryLocks.setLockedCategories(protected,
                cats.associate { it.id to it.name })
            // The count is read back from categoryLocks after saving, not taken from
            // protected.size.
            val left = a.categoryLocks.lockedCategoryIds().size
            Toast.makeText(a,
                if (left == 0) "Nenhuma categoria protegida"
                else "$left ${if (left == 1) "categoria protegida" else "categorias protegidas"}",
                Toast.LENGTH_SHORT).show()
        }
        .show()
}
