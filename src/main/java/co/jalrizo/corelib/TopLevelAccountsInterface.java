package co.jalrizo.corelib;

/** The accounts picker, redrawn whenever a registration state changes. */
public interface TopLevelAccountsInterface {
	/**
	 * Implementers redraw from current state; the call itself carries no data.
	 */
	void UpdateAccountsPicker();
}
