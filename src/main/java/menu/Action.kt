package menu

/**
 * One entry of a [Menu], identified by its id; equal ids make equal actions.
 */
data class Action(val id: Int)
