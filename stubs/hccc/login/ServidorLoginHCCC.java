/*
 * Substitut del control de login de la web de la HCCC (servei d'autenticacio, que no es reconstrueix):
 * serveix HTTPS com a pre.hccc.example al port 443 amb el magatzem de proves de stubs/ (javax.net.ssl.keyStore,
 * que posa run.sh), mostra el que rep per POST a /hccc/AppJava/j_acegi_security_check i respon 200; qualsevol
 * altra peticio te 404. No valida el token. S'atura amb Ctrl+C.
 */
package hccc.login;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ServidorLoginHCCC {

	/** Camí del control de login */
	private static final String CAMI_LOGIN = "/hccc/AppJava/j_acegi_security_check";

	public static void main(String[] arg) throws Exception {
		HttpsServer servidor = HttpsServer.create(
				new InetSocketAddress(InetAddress.getByName("pre.hccc.example"), 443), 0);
		servidor.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		servidor.createContext("/", ServidorLoginHCCC::atendre);
		servidor.start();
		System.out.println("Servidor de login de prova a https://pre.hccc.example" + CAMI_LOGIN);
	}

	/**
	 * Mostra el cos d'un POST al control de login i respon 200; la resta, 404
	 */
	private static void atendre(HttpExchange peticio) throws java.io.IOException {
		int codi = 404;
		if (peticio.getRequestMethod().equals("POST") && peticio.getRequestURI().getPath().equals(CAMI_LOGIN)) {
			ByteArrayOutputStream cos = new ByteArrayOutputStream();
			try (InputStream entrada = peticio.getRequestBody()) {
				entrada.transferTo(cos);
			}
			System.out.println("Rebut a " + CAMI_LOGIN + ":\n" + cos.toString("UTF-8"));
			codi = 200;
		}
		peticio.sendResponseHeaders(codi, -1);
		peticio.close();
	}
}
