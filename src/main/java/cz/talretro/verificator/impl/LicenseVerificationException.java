/*
 * Verification failure wrapping its cause; its localized message stays fixed regardless of that
 * cause.
 */
package cz.talretro.verificator.impl;

public class LicenseVerificationException extends LicenseException {

	public LicenseVerificationException(Throwable t) {
		super(t);
	}
	
	@Override
	public String getLocalizedMessage() {
		return "Licenci se nepodařilo ověřit.";
	}
	
}
