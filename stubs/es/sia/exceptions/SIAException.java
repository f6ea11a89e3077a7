/*
 * Substitut del marc es.sia (no el serveix cap registre): només els membres que crida aquest projecte.
 */
package es.sia.exceptions;

/**
 * Excepció del marc SIA amb un codi d'error i la seva descripció
 */
public class SIAException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Codi de l'error */
	private String errorCode;

	/** Descripció de l'error */
	private String description;

	public SIAException() {
		super();
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
