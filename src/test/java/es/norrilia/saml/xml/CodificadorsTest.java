package es.norrilia.saml.xml;

import static org.junit.Assert.assertEquals;

import es.norrilia.base64.CodificacioBase64;

import org.junit.Test;

/**
 * Proves dels codificadors del text que va a la pàgina HTML
 */
public class CodificadorsTest {

	@Test
	public void base64() {
		assertEquals("UsOhYmFubw==", CodificacioBase64.codificarB64("Rábano"));
		String llarg = "<saml2:Assertion>" + "x".repeat(200) + "</saml2:Assertion>";
		String codificat = CodificacioBase64.codificarB64_SenseSaltsLinia(llarg);
		assertEquals(-1, codificat.indexOf('\n'));
		assertEquals(llarg, CodificacioBase64.descodificarB64(codificat));
	}

	@Test
	public void xml() {
		assertEquals("", XMLUtils.XMLEncoder(null));
		assertEquals("a&lt;&#xE9;&amp;&quot;&gt;\t\r\n", XMLUtils.XMLEncoder("a<é&\">\t\r\n"));
		assertEquals("&#x1F600;", XMLUtils.XMLEncoder("\uD83D\uDE00"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void xmlCaracterDeControl() {
		XMLUtils.XMLEncoder("a\u0001");
	}
}
