/*
 * Checks ExpressionsManager.convertExpression: a value without expressions comes back as the same
 * object, and every <PublicIP> is replaced by the address from LocalIPResolver.resolve(false,
 * false, true). publicIPSenseXarxa runs this class's main in a child JVM inside an empty network
 * namespace created by unshare, where the value must stay unchanged.
 */
package hccc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNoException;
import static org.junit.Assume.assumeNotNull;
import static org.junit.Assume.assumeTrue;

import java.io.IOException;

import org.junit.Test;

/**
 * Proves de la IP local i de l'expressió &lt;PublicIP&gt; dels valors de la configuració
 */
public class ExpressionsManagerTest {

	@Test
	public void publicIP() {
		String valor = "https://pre.hccc.example/hccc";
		// assertSame shows that no new string is made when there is nothing to replace.
		assertSame(valor, ExpressionsManager.convertExpression(valor));

		// Sense cap interfície que no sigui loopback no hi ha IP a triar
		String ip = LocalIPResolver.resolve(false, false, true);
		assumeNotNull(ip);
		// The absence of a colon means an IPv4 address was chosen.
		assertEquals(-1, ip.indexOf(':'));
		assertEquals("http://" + ip + "/hccc?ip=" + ip, ExpressionsManager.convertExpression("http://<PublicIP>/hccc?ip=<PublicIP>"));
	}

	@Test
	public void publicIPSenseXarxa() throws Exception {
		// En una xarxa pròpia buida (unshare) no hi ha cap IP a triar i el valor es queda igual
		ProcessBuilder sense = new ProcessBuilder("unshare", "-rn", System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), ExpressionsManagerTest.class.getName(), "http://<PublicIP>/hccc");
		String text;
		try {
			// Standard error is merged into the output so that unshare's own error messages reach
			// the check below.
			Process proces = sense.redirectErrorStream(true).start();
			text = new String(proces.getInputStream().readAllBytes(), "UTF-8");
			proces.waitFor();
		} catch (IOException e) {
			assumeNoException(e);
			return;
		}
		// When unshare is missing or not permitted, the test is skipped rather than failed.
		assumeTrue(text, !text.startsWith("unshare:"));
		assertTrue(text, text.endsWith("=> http://<PublicIP>/hccc\n"));
	}

	/** Mostra el valor convertit, per a la prova sense xarxa */
	public static void main(String[] args) {
		System.out.println("=> " + ExpressionsManager.convertExpression(args[0]));
	}
}
