package hu.ixsavan.fruitmobil

internal class MentesgombUjKattintasMasodik (
	private val uj: () -> Unit
) : () -> Unit {
	/**
	 * Runs uj once per call and adds no logic of its own.
	 */
	override fun invoke() {
		uj()
	}
}
