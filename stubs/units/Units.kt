// Stand-in for the host app's unit settings: the unit system that values are shown in.
package units

object UnitSettings {
    private var unitSystem: String? = null

    fun getUnitSystem(): String? = unitSystem

    fun setUnitSystem(system: String) {
        unitSystem = system
    }
}
