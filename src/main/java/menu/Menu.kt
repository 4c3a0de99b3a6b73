/*
 * Keeps an ordered, mutable list of actions that can be added, checked and removed by id; equality
 * compares hash codes first, then the actions pairwise in order.
 */
package menu

class Menu {
    private val actions: MutableList<Action> = mutableListOf()

    fun addAction(action: Action) {
        actions.add(action)
    }

    fun hasActions(): Boolean {
        return actions.isNotEmpty()
    }

    fun getActions(): List<Action> {
        // Returns the backing list itself, so callers see later additions and removals.
        return actions
    }

    fun containsActionWithId(id: Int): Boolean {
        return actions.any { it.id == id }
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is Menu) return false
        // Unequal list hashes already prove the lists differ.
        if (hashCode() != other.hashCode()) return false

        if (actions.size != other.actions.size) return false
        for (i in actions.indices) {
            if (actions[i] != other.actions[i]) return false
        }

        return true
    }

    fun removeActionsWithId(id: Int) {
        actions.removeAll { it.id == id }
    }

    override fun hashCode(): Int {
        return actions.hashCode()
    }

    override fun toString(): String = "menu flags=${actions.joinToString(",") { "${it}" }}"

}
