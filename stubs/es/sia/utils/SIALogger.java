/*
 * Substitut del marc es.sia (no el serveix cap registre): només els membres que crida aquest projecte.
 */
package es.sia.utils;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Registre del marc SIA, que passa els missatges a log4j
 */
public class SIALogger {

	/**
	 * Registra un missatge
	 * 
	 * @param origen	Objecte que registra, o el nom de la seva classe, que dona nom al logger
	 * @param nivell	Nivell del missatge: 1 és error, qualsevol altre és informatiu
	 * @param missatge	Missatge a registrar
	 */
	public static void println(Object origen, int nivell, String missatge) {
		String nom = (origen instanceof String) ? (String) origen : origen.getClass().getName();
		Logger.getLogger(nom).log(nivell == 1 ? Level.ERROR : Level.INFO, missatge);
	}
}
