package es.norrilia.base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.bouncycastle.util.encoders.Base64;

/**
 * Classe amb mètodes per a codificar i descodificar la base 64
 * utilitzant la llibreria de BouncyCastle
 */
public class CodificacioBase64 {

	/**
	 * Codifica en base 64 una cadena
	 * 
	 * @param valor cadena a codifica
	 * @return valor codificart (per defecte String buida)
	 */
	public static String codificarB64(String valor) {

		String coded = "";

		try {

			// Base64 output is plain ASCII, so decoding it with the default charset gives the same
			// text. A null valor throws NullPointerException, which is not caught.
			byte[] aux = Base64.encode(valor.getBytes("UTF-8"));
			coded = new String(aux);

		} catch (UnsupportedEncodingException e) {
			// The JVM must always support UTF-8, so this branch is not expected to run.
			coded = "";
		}

		return coded;
	}
	
	/**
	 * Codifica en base 64 una cadena sense salts de linia al resultat
	 * 
	 * @param valor cadena a codifica
	 * @return valor codificart (per defecte String buida)
	 */
	public static String codificarB64_SenseSaltsLinia(String valor) {

		String coded = "";

		try {

			byte[] aux = Base64.encode(valor.getBytes("UTF-8"));
			coded = new String(aux);

		} catch (UnsupportedEncodingException e) {
			coded = "";
		}
		
		//Substituim els salts de linia
		coded=coded.replace("\r", "");

		return coded;
	}

	/**
	 * Descodifica una cadena codificada en base 64
	 * 
	 * @param valor cadena codificada en base 64
	 * @return Cadena descodifica (per defecte cadena buida)
	 */
	public static String descodificarB64(String valor) {

		String retorn;

		try {

			// The catch below covers UnsupportedEncodingException, which extends IOException.
			byte[] aux = Base64.decode(valor.getBytes("UTF-8"));
			retorn = new String(aux);

		} catch (IOException e) {
			retorn = "";
		}

		return retorn;
	}
}
