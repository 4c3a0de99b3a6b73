package rs.lib.mp.task

/**
 * A task that finishes when its owner calls done().
 */
class CompletableTask : Task()
