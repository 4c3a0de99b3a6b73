package rs.lib.mp.task

/**
 * A task that knows how many of its units are done; units may be reported from any thread.
 */
open class ProgressTask : Task() {
    @Volatile
    var units = 0L
        private set
    @Volatile
    var totalUnits = 0L
        private set

    /**
     * Both values are stored as given, with no check that units stays within totalUnits.
     */
    fun progress(units: Long, totalUnits: Long) {
        this.units = units
        this.totalUnits = totalUnits
    }
}
