/*
 * Base checked exception of the license tool; its localized message is one fixed text whatever
 * cause is wrapped.
 */
package cz.talretro.verificator.impl;

public class LicenseException extends Exception {

	public LicenseException() {}
	
	public LicenseException(Throwable t) {
		super(t);
	}
	
	@Override
	public String getLocalizedMessage() {
		return "Chyba při práci s utilitou pro podepisování a ověřování licence.";
	}

}
