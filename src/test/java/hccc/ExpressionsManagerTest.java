package hccc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assume.assumeNotNull;

import org.junit.Test;

/**
 * Proves de la IP local i de l'expressió &lt;PublicIP&gt; dels valors de la configuració
 */
public class ExpressionsManagerTest {

	@Test
	public void publicIP() {
		String valor = "https://pre.hccc.example/hccc";
		assertSame(valor, ExpressionsManager.convertExpression(valor));

		// Sense cap interfície que no sigui loopback no hi ha IP a triar
		String ip = LocalIPResolver.resolve(false, false, true);
		assumeNotNull(ip);
		assertEquals(-1, ip.indexOf(':'));
		assertEquals("http://" + ip + "/hccc?ip=" + ip, ExpressionsManager.convertExpression("http://<PublicIP>/hccc?ip=<PublicIP>"));
	}
}
