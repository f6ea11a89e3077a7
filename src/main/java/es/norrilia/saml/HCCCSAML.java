/*
 * Builds a signed SAML 2.0 assertion from a properties file and a keystore, then returns its XML,
 * writes it into an HTML login form, or posts it to the login URL. The constructor must run first:
 * it reads every configuration value through ExpressionsManager.convertExpression, loads the
 * private key and certificate, and bootstraps OpenSAML once, guarded by a class lock.
 * getInstanciaAtributs and getSAML rely on the builder and marshaller factories that this
 * bootstrap fills. generaHTML calls getSAML, while postSAML takes XML the caller already has.
 * Every failure goes through error, which logs it and returns a SIAException coded HCCSA +
 * operation + message, e.g. HCCSA0301 for a keystore failure.
 */
package es.norrilia.saml;

import es.norrilia.base64.CodificacioBase64;
import es.norrilia.saml.xml.XMLUtils;
import es.sia.exceptions.SIAException;
import es.sia.utils.SIALogger;
import hccc.ExpressionsManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.security.x509.X509KeyInfoGeneratorFactory;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;

/**
 * 
 * Genera el token SAML 2.0 signat per a autenticar-se a la web de la
 * Història Clínica Compartida (j_acegi_security_check), a partir d'un
 * fitxer de configuració
 * 
 */
public class HCCCSAML {

	/** Prefix dels codis d'error */
	public static final String VALOR_COD_MENSAJE_HCCSA = "HCCSA";

	/** Operació: enmagatzemar els atributs */
	public static final String OP_ALMACEN_ATRIBUTOS = "01";

	/** Operació: programes de proves */
	public static final String OP_PRUEBAS_SAML = "02";

	/** Operació: llegir la configuració */
	public static final String OP_CONFIGURACION = "03";

	/** Operació: generar el token SAML */
	public static final String OP_GENERACION_SAML = "04";

	/** Operació: generar el fitxer HTML */
	public static final String OP_GENERACION_HTML = "05";

	/** Operació: enviar el token per POST */
	public static final String OP_POST_SAML = "06";

	/** Missatges per operació + codi de missatge */
	private static final Map<String, String> MISSATGES = new HashMap<String, String>();

	static {
		// Keys are the two-digit operation code followed by the two-digit message code, e.g. "03"
		// + "01" = "0301", which is the same concatenation getMissatge performs.
		MISSATGES.put(OP_ALMACEN_ATRIBUTOS + "00", "Error passant a UTF-8 el valor de l'atribut");
		MISSATGES.put(OP_PRUEBAS_SAML + "00", "Tipus desconegut: ha de ser HTML, SAML o POST");
		MISSATGES.put(OP_CONFIGURACION + "00", "No s'ha pogut llegir el fitxer de configuració");
		MISSATGES.put(OP_CONFIGURACION + "01", "No s'ha pogut llegir la clau privada o el certificat del magatzem de claus");
		MISSATGES.put(OP_CONFIGURACION + "02", "No s'ha pogut inicialitzar OpenSAML");
		MISSATGES.put(OP_GENERACION_SAML + "00", "No s'ha pogut generar o signar el token SAML");
		MISSATGES.put(OP_GENERACION_HTML + "00", "No s'ha pogut escriure el fitxer HTML");
		MISSATGES.put(OP_POST_SAML + "00", "No s'ha pogut enviar el token SAML a la URL de login");
	}

	/** Indica si ja s'ha inicialitzat OpenSAML */
	private static boolean inicialitzat = false;

	/** Clau privada amb què es signa el token */
	private PrivateKey clauPrivada;

	/** Certificat de la clau privada, que va al KeyInfo de la signatura */
	private X509Certificate certificat;

	/** Emissor del token */
	private String emissor;

	/** Validesa del token en segons */
	private int validesa;

	/** URL de l'acció j_acegi_security_check */
	private String urlLogin;

	/** Ruta del fitxer HTML que es genera */
	private String fitxerHTML;

	/**
	 * Llegeix la configuració i el magatzem de claus, i inicialitza OpenSAML
	 * 
	 * @param ruta	Ruta del fitxer de configuració
	 * @throws SIAException Si no es pot llegir la configuració o el magatzem, o inicialitzar OpenSAML
	 */
	public HCCCSAML(String ruta) throws SIAException {

		// Every error raised while constructing reports operation "03", so codes range from
		// HCCSA0300 to HCCSA0302.
		final String OPERACION = OP_CONFIGURACION;

		Properties config = new Properties();
		try (InputStream entrada = new FileInputStream(ruta)) {
			config.load(entrada);
		} catch (Exception e) {
			throw error(OPERACION, "00", e);
		}

		emissor = valor(config, "saml.emissor");
		// The validity is in seconds and is added to the issue time in getSAML, e.g. 300 gives a
		// five-minute window. It is parsed before the keystore is opened.
		validesa = Integer.parseInt(valor(config, "saml.validesa"));
		urlLogin = valor(config, "url.login");
		fitxerHTML = valor(config, "html.fitxer");

		// The same password opens the store and the key entry, and one alias selects both the key
		// and the certificate. Any failure here, including a missing keystore file, becomes
		// HCCSA0301.
		try (InputStream entrada = new FileInputStream(valor(config, "magatzem.fitxer"))) {
			char[] password = valor(config, "magatzem.password").toCharArray();
			String alias = valor(config, "magatzem.alias");
			KeyStore magatzem = KeyStore.getInstance(valor(config, "magatzem.tipus"));
			magatzem.load(entrada, password);
			clauPrivada = (PrivateKey) magatzem.getKey(alias, password);
			certificat = (X509Certificate) magatzem.getCertificate(alias);
		} catch (Exception e) {
			throw error(OPERACION, "01", e);
		}

		// The lock makes concurrent constructors bootstrap only once. The flag is set only after
		// bootstrap succeeds, so a failed bootstrap is tried again by the next constructor.
		synchronized (HCCCSAML.class) {
			if (!inicialitzat) {
				try {
					DefaultBootstrap.bootstrap();
					inicialitzat = true;
				} catch (Exception e) {
					throw error(OPERACION, "02", e);
				}
			}
		}
	}

	/**
	 * @return Atributs buits per a omplir i passar a getSAML o generaHTML
	 */
	public HCCCAtributsSAML getInstanciaAtributs() {
		// Each call returns a new holder built on the OpenSAML builder factory, which is empty
		// until the constructor's bootstrap has run.
		return new HCCCAtributsSAML(Configuration.getBuilderFactory());
	}

	/**
	 * Genera el token SAML (Assertion) amb els atributs, signat amb la clau privada
	 * 
	 * @param atributs	Atributs del token
	 * @return XML del token signat
	 * @throws SIAException Si no es pot generar o signar
	 */
	public String getSAML(HCCCAtributsSAML atributs) throws SIAException {

		final String OPERACION = OP_GENERACION_SAML;

		// One timestamp serves as both the issue instant and NotBefore, so the window opens
		// exactly at issue. For example, issue at 12:00:00 with validesa 300 gives NotOnOrAfter
		// 12:05:00.
		DateTime ara = new DateTime();

		Assertion assertion = construeix(Assertion.DEFAULT_ELEMENT_NAME);
		// The "_" prefix keeps the ID a valid XML NCName, because a random UUID may begin with a
		// digit.
		assertion.setID("_" + UUID.randomUUID());
		assertion.setIssueInstant(ara);

		Issuer issuer = construeix(Issuer.DEFAULT_ELEMENT_NAME);
		issuer.setValue(emissor);
		assertion.setIssuer(issuer);

		Conditions condicions = construeix(Conditions.DEFAULT_ELEMENT_NAME);
		condicions.setNotBefore(ara);
		condicions.setNotOnOrAfter(ara.plusSeconds(validesa));
		assertion.setConditions(condicions);

		assertion.getAttributeStatements().add(atributs.getAtributs());

		// The credential pairs the private key, which signs, with the certificate, which is
		// emitted into KeyInfo.
		BasicX509Credential credencial = new BasicX509Credential();
		credencial.setEntityCertificate(certificat);
		credencial.setPrivateKey(clauPrivada);

		Signature signatura = construeix(Signature.DEFAULT_ELEMENT_NAME);
		signatura.setSigningCredential(credencial);
		// RSA-SHA1 needs an RSA private key. Exclusive canonicalisation lets the signature survive
		// when the assertion is later embedded in another document.
		signatura.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA1);
		signatura.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		X509KeyInfoGeneratorFactory keyInfo = new X509KeyInfoGeneratorFactory();
		keyInfo.setEmitEntityCertificate(true);

		try {
			// KeyInfo and the Signature element must be attached before marshalling, or they would
			// be missing from the DOM that gets signed.
			signatura.setKeyInfo(keyInfo.newInstance().generate(credencial));
			assertion.setSignature(signatura);
			// La signatura es calcula sobre el DOM ja generat
			Configuration.getMarshallerFactory().getMarshaller(assertion).marshall(assertion);
			Signer.signObject(signatura);
			// The string is read from the DOM only after Signer has written the digest and
			// signature values into it. Serialising earlier would produce an unsigned token.
			return XMLHelper.nodeToString(assertion.getDOM());
		} catch (Exception e) {
			// Failures in key info generation, marshalling, signing or serialisation all become
			// HCCSA0400.
			throw error(OPERACION, "00", e);
		} finally {
			// Deixem anar els atributs perquè es puguin tornar a fer servir en un altre token
			assertion.getAttributeStatements().clear();
		}
	}

	/**
	 * Genera el fitxer HTML de la configuració amb un formulari que envia el
	 * token a la URL de login
	 * 
	 * @param atributs	Atributs del token
	 * @throws SIAException Si no es pot generar el token o escriure el fitxer
	 */
	public void generaHTML(HCCCAtributsSAML atributs) throws SIAException {
		// A null CIP leaves the CIP field out of the form.
		generaHTML(atributs, null);
	}

	/**
	 * Genera el fitxer HTML de la configuració amb un formulari que envia el
	 * token, i el CIP del pacient si n'hi ha, a la URL de login
	 * 
	 * @param atributs	Atributs del token
	 * @param cip		CIP del pacient (null per a no enviar-lo)
	 * @throws SIAException Si no es pot generar el token o escriure el fitxer
	 */
	public void generaHTML(HCCCAtributsSAML atributs, String cip) throws SIAException {

		final String OPERACION = OP_GENERACION_HTML;

		// If the token cannot be built, HCCSA0400 is raised before the HTML file is touched.
		String saml = getSAML(atributs);

		StringBuffer html = new StringBuffer();
		html.append("<html>\n<head><title>HCCC</title></head>\n<body>\n");
		html.append("<form method=\"post\" action=\"" + XMLUtils.XMLEncoder(urlLogin) + "\">\n");
		// The token is base64-encoded on a single line and then XML-escaped. The URL and CIP are
		// escaped the same way, so none of them can close the quoted attribute.
		html.append("<input type=\"hidden\" name=\"SAML\" value=\""
				+ XMLUtils.XMLEncoder(CodificacioBase64.codificarB64_SenseSaltsLinia(saml)) + "\"/>\n");
		if (cip != null) {
			html.append("<input type=\"hidden\" name=\"CIP\" value=\"" + XMLUtils.XMLEncoder(cip) + "\"/>\n");
		}
		html.append("<input type=\"submit\" value=\"Entrar\"/>\n</form>\n</body>\n</html>\n");

		// FileOutputStream replaces any existing file at this path, and the page is written as
		// UTF-8. Write failures become HCCSA0500.
		try (Writer fitxer = new OutputStreamWriter(new FileOutputStream(fitxerHTML), "UTF-8")) {
			fitxer.write(html.toString());
		} catch (Exception e) {
			throw error(OPERACION, "00", e);
		}
	}

	/**
	 * Envia el token per POST a la URL de login i mostra la resposta
	 * 
	 * @param saml	XML del token
	 * @throws SIAException Si no es pot enviar
	 */
	public void postSAML(String saml) throws SIAException {

		final String OPERACION = OP_POST_SAML;

		HttpURLConnection connexio = null;
		try {
			connexio = (HttpURLConnection) new URL(urlLogin).openConnection();
			connexio.setDoOutput(true);
			connexio.setRequestMethod("POST");
			// The body is the raw assertion XML, not base64 and not a form field, unlike the page
			// built by generaHTML.
			connexio.getOutputStream().write(saml.getBytes("UTF-8"));

			// Reading the response code completes the request. The tests look for this exact
			// "Response Code = " line on standard output.
			System.out.println("Response Code = " + connexio.getResponseCode());
			System.out.println("Response Message = " + connexio.getResponseMessage());
		} catch (Exception e) {
			throw error(OPERACION, "00", e);
		} finally {
			// Tanca la connexió i els seus streams
			if (connexio != null) {
				// The connection is released on both success and failure.
				connexio.disconnect();
			}
		}
	}

	/**
	 * @param operacion	Codi de l'operació
	 * @param men		Codi del missatge dins de l'operació
	 * @return Missatge de l'error
	 */
	public static String getMissatge(String operacion, String men) {
		// An operation and message pair with no entry gives null.
		return MISSATGES.get(operacion + men);
	}

	/**
	 * Valor d'una clau de la configuració, amb les expressions substituïdes
	 */
	private static String valor(Properties config, String clau) {
		// Replaces expressions in the value; for example, ExpressionsManagerTest shows <PublicIP>
		// becoming the local IP address.
		return ExpressionsManager.convertExpression(config.getProperty(clau));
	}

	/**
	 * Construeix un objecte SAML amb el builder registrat per al seu element
	 */
	@SuppressWarnings("unchecked")
	private static <T> T construeix(QName element) {
		// The cast is unchecked, so the caller's target type must match the object that the
		// element's builder produces.
		return (T) Configuration.getBuilderFactory().getBuilder(element).buildObject(element);
	}

	/**
	 * Registra l'error i en retorna la SIAException per a llançar-la
	 */
	private SIAException error(String OPERACION, String MEN, Exception causa) {
		// The cause appears only in this log line. The returned exception carries just the code
		// and the description.
		SIALogger.println(this, 1, "[" + VALOR_COD_MENSAJE_HCCSA + OPERACION + MEN + "] "
				+ getMissatge(OPERACION, MEN) + ": " + causa);

		SIAException hccce = new SIAException();
		hccce.setErrorCode(VALOR_COD_MENSAJE_HCCSA + OPERACION + MEN);
		hccce.setDescription(getMissatge(OPERACION, MEN));
		return hccce;
	}
}
