/*
 * Runs the sample programs HCCCProvaHCCSA, HCCCGeneracioSAML and HCCCProvesSAML through their main
 * methods and checks their results end to end. configuracio writes copies of the sample
 * configuration into the working directory, pointing them at the test keystore. sortida captures
 * what a program prints. atributsSignats takes the first assertion from a text, verifies its
 * signature against the keystore certificate and returns its attributes by name. tokenHTML
 * extracts the token from a generated page and decodes it. atributsSignats is only called after a
 * program has run, because OpenSAML's unmarshaller factory is filled by the bootstrap in
 * HCCCSAML's constructor.
 */
package es.norrilia.saml.proves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.norrilia.base64.CodificacioBase64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.SignatureValidator;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

/**
 * Proves dels programes de proves tal com s'arrenquen, amb la configuració de mostra
 * apuntada al magatzem de stubs/ (s'executen dins de target/proves-test)
 */
public class ProgramesSAMLTest {

	/**
	 * Sample files are resolved from the basedir system property, so the tests need it set. All
	 * other files are relative to the working directory.
	 */
	private static final File ARREL = new File(System.getProperty("basedir"));

	/**
	 * atributsSignats opens this store as PKCS12 with the password hcccprova and reads the
	 * certificate under the alias hccc.
	 */
	private static final File MAGATZEM = new File(ARREL, "stubs/hccc-prova.p12");

	/** Configuració de mostra amb el magatzem, la URL de login i el fitxer HTML donats */
	private static String configuracio(String nom, String url) throws Exception {
		// Keys not overridden below, such as issuer, validity and keystore type, password and
		// alias, keep the values from the shipped sample.
		Properties config = new Properties();
		try (InputStream entrada = new FileInputStream(new File(ARREL, "src/main/resources/hcclogin.properties"))) {
			config.load(entrada);
		}
		config.setProperty("magatzem.fitxer", MAGATZEM.getAbsolutePath());
		config.setProperty("url.login", url);
		config.setProperty("html.fitxer", "prova.html");
		// The name is used as given. The Windows-style paths passed by generacioSAML and
		// provesSAML are plain relative file names on other systems.
		File fitxer = new File(nom);
		try (OutputStream sortida = new FileOutputStream(fitxer)) {
			config.store(sortida, null);
		}
		return fitxer.getPath();
	}

	/** Executa un main i en retorna el que escriu per la sortida estàndard */
	private static String sortida(Runnable main) throws Exception {
		PrintStream anterior = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// Output is redirected to an auto-flushing UTF-8 stream and restored in finally, so a
		// failing main does not leave System.out redirected.
		System.setOut(new PrintStream(text, true, "UTF-8"));
		try {
			main.run();
		} finally {
			System.setOut(anterior);
		}
		return text.toString("UTF-8");
	}

	/** Primer token del text: comprova la signatura amb el certificat del magatzem i en retorna els atributs */
	private static Map<String, String> atributsSignats(String text) throws Exception {
		// The non-greedy DOTALL match takes the first token even when it spans lines. It requires
		// an XML declaration and the saml2 prefix.
		Matcher token = Pattern.compile("<\\?xml.*?</saml2:Assertion>", Pattern.DOTALL).matcher(text);
		assertTrue(text, token.find());
		Element element = new BasicParserPool().parse(new StringReader(token.group())).getDocumentElement();
		Assertion assertion = (Assertion) Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);

		KeyStore magatzem = KeyStore.getInstance("PKCS12");
		try (InputStream entrada = new FileInputStream(MAGATZEM)) {
			magatzem.load(entrada, "hcccprova".toCharArray());
		}
		BasicX509Credential credencial = new BasicX509Credential();
		credencial.setEntityCertificate((X509Certificate) magatzem.getCertificate("hccc"));
		// The profile validator checks the signature's structure for SAML. SignatureValidator
		// checks the value against the keystore certificate rather than against the certificate
		// carried in the token.
		new SAMLSignatureProfileValidator().validate(assertion.getSignature());
		new SignatureValidator(credencial).validate(assertion.getSignature());

		Map<String, String> atributs = new HashMap<String, String>();
		for (Attribute atribut : assertion.getAttributeStatements().get(0).getAttributes()) {
			// put returns the previous value, so assertNull fails when an attribute name occurs
			// twice. Only the first statement and the first value of each attribute are read.
			assertNull(atribut.getName(), atributs.put(atribut.getName(), ((XSString) atribut.getAttributeValues().get(0)).getValue()));
		}
		return atributs;
	}

	/** Token del formulari d'una pàgina HTML */
	private static String tokenHTML(String fitxer) throws Exception {
		String html = new String(Files.readAllBytes(new File(fitxer).toPath()), "UTF-8");
		// The action must equal the configured URL exactly, so any extra escaping or change to the
		// URL fails here.
		assertTrue(html, html.contains("<form method=\"post\" action=\"https://pre.hccc.example/hccc/AppJava/j_acegi_security_check\">"));
		Matcher valor = Pattern.compile("name=\"SAML\" value=\"([^\"]*)\"").matcher(html);
		assertTrue(html, valor.find());
		return CodificacioBase64.descodificarB64(valor.group(1));
	}

	@Test
	public void saml() throws Exception {
		String config = configuracio("saml.properties", "https://pre.hccc.example/hccc/AppJava/j_acegi_security_check");
		Map<String, String> atributs = atributsSignats(sortida(() -> HCCCProvaHCCSA.main(new String[] { "SAML", config })));
		assertEquals(11, atributs.size());
		assertEquals("GEGA0221010001", atributs.get("CIP"));
		assertEquals("Serra Vila", atributs.get("FamilyName"));
	}

	@Test
	public void html() throws Exception {
		String config = configuracio("html.properties", "https://pre.hccc.example/hccc/AppJava/j_acegi_security_check");
		// Deleting the page first ensures a page left by another test cannot pass this one.
		new File("prova.html").delete();
		HCCCProvaHCCSA.main(new String[] { "HTML", config });
		assertEquals("X99000001", atributsSignats(tokenHTML("prova.html")).get("ProviderOrganization"));
	}

	@Test
	public void post() throws Exception {
		// Port 0 lets the system choose a free port, which is read back to build the login URL.
		HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		ByteArrayOutputStream rebut = new ByteArrayOutputStream();
		servidor.createContext("/hccc/AppJava/j_acegi_security_check", peticio -> {
			peticio.getRequestBody().transferTo(rebut);
			// A length of -1 sends the 200 status with no response body.
			peticio.sendResponseHeaders(200, -1);
			peticio.close();
		});
		servidor.start();
		try {
			String config = configuracio("post.properties", "http://localhost:" + servidor.getAddress().getPort()
					+ "/hccc/AppJava/j_acegi_security_check");
			String text = sortida(() -> HCCCProvaHCCSA.main(new String[] { "POST", config }));
			assertTrue(text, text.contains("Response Code = 200"));
			// The POST body is the bare XML, so it can be checked the same way as printed output.
			assertEquals("GEGA0221010001", atributsSignats(rebut.toString("UTF-8")).get("CIP"));
		} finally {
			servidor.stop(0);
		}
	}

	@Test
	public void errors() throws Exception {
		String config = configuracio("errors.properties", "https://pre.hccc.example/hccc/AppJava/j_acegi_security_check");
		assertEquals("HCCCProvaHCCSA HTML|SAML|POST \"ruta fichero de configuraci\u00c3\u00b3n\"\n",
				sortida(() -> HCCCProvaHCCSA.main(new String[] { "SAML" })));
		// The type is case sensitive: "saml" is rejected with HCCSA0200.
		assertEquals("Tipus desconegut: ha de ser HTML, SAML o POST\nHCCSA0200\n",
				sortida(() -> HCCCProvaHCCSA.main(new String[] { "saml", config })));
		assertEquals("No s'ha pogut llegir el fitxer de configuració\nHCCSA0300\n",
				sortida(() -> HCCCProvaHCCSA.main(new String[] { "SAML", "no-hi-es.properties" })));
		// Validity is included because it is parsed before the keystore. With only these two keys,
		// reading gets as far as the missing keystore and fails with HCCSA0301.
		Files.write(new File("sense-magatzem.properties").toPath(), "magatzem.fitxer=no-hi-es.p12\nsaml.validesa=300\n".getBytes("UTF-8"));
		assertTrue(sortida(() -> HCCCProvaHCCSA.main(new String[] { "SAML", "sense-magatzem.properties" })).endsWith("\nHCCSA0301\n"));
	}

	@Test
	public void generacioSAML() throws Exception {
		File generacio = new File("C:/hccc/containers/Eclipse/Galileo/projects/Hccc/Desktops/HcccVisorDesktop/source/main/resources/hccc/generacioSAML.properties");
		// With forward slashes this path is a real directory tree on every system, so its parent
		// folders must exist before writing.
		generacio.getParentFile().mkdirs();
		Files.write(generacio.toPath(), "destiFitxerSAML=generat.xml\n".getBytes("UTF-8"));
		configuracio("C:\\Hccc\\containers\\Eclipse\\Galileo\\projects\\Hccc\\Desktops\\HcccVisorDesktop\\binary\\main\\hcclogin.properties",
				"https://pre.hccc.example/hccc/AppJava/j_acegi_security_check");
		String text = sortida(() -> HCCCGeneracioSAML.main(new String[0]));
		String fitxer = new String(Files.readAllBytes(new File("generat.xml").toPath()), "UTF-8");
		// The printed token and the saved file must match once surrounding whitespace is trimmed.
		assertEquals(text.trim(), fitxer);
		Map<String, String> atributs = atributsSignats(fitxer);
		assertEquals(12, atributs.size());
		assertEquals("E08003820", atributs.get("ProviderOrganization"));
	}

	@Test
	public void provesSAML() throws Exception {
		configuracio("C:\\Users\\usuari\\Documents\\Visor HCC\\Visor hccc Local\\hcclogin.properties",
				"https://pre.hccc.example/hccc/AppJava/j_acegi_security_check");
		String text = sortida(() -> HCCCProvesSAML.main(new String[0]));
		assertTrue(text, text.contains("FICHERO HTML GENERADOR CORRECTAMENTE\nSE VA REALIZAR EL POST"));
		// El primer token porta el primer joc d'atributs i la pàgina, només el segon
		Map<String, String> primer = atributsSignats(text);
		Map<String, String> segon = atributsSignats(tokenHTML("prova.html"));
		// Each of the two tokens carries its own attribute set, told apart here by different CIP
		// values.
		assertEquals(11, primer.size());
		assertEquals("MAVE0830122004", primer.get("CIP"));
		assertEquals(11, segon.size());
		assertEquals("BOVI1490223006", segon.get("CIP"));
	}
}
