/*
 * Checks Ouya4Marmalade against the store singleton by reading the callbacks that NativeSide
 * records. Each test starts Main afresh, leaves the store unpaid, inits it and empties calls, so
 * only the test's own callbacks remain. The paid test makes an RSA pair. It gives the store the
 * private half and puts the public half into Ouya4Marmalade's private mPublicKey by reflection, so
 * sealed purchase and receipt messages can be opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ideaworks3d.marmalade.LoaderActivity;
import com.mirevo.hd.Main;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.ouya.console.api.OuyaFacade;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Ouya4MarmaladeExample.NativeSide.class)
public class Ouya4MarmaladeTest
{
	private final OuyaFacade store = OuyaFacade.getInstance();
	private final Ouya4Marmalade ouya = new Ouya4Marmalade();
	private final List<String> calls = Ouya4MarmaladeExample.NativeSide.calls;
	private Main main;

	@Before
	public void setUp()
	{
		main = Ouya4MarmaladeExample.start();
		// The store is one shared instance, so a key left behind by the paid test would make later
		// tests paid.
		store.signingKey = null;
		assertEquals(0, ouya.OuyaInit("developer-id"));
		calls.clear();
	}

	@Test
	public void startedMainIsTheEngineActivity()
	{
		assertSame(main, LoaderActivity.m_Activity);
	}

	@Test
	public void productsReportsKnownOnesInOrderAsked()
	{
		ouya.queryProducts("shield;axe;sword;");
		// axe is not in the catalogue, so it gets no callback, and prices of 99 and 199 cents come
		// out as 0.99$ and 1.99$.
		assertEquals(Arrays.asList("ouyaProductCallback(shield, Shield, 0.99$)", "ouyaProductCallback(sword, Sword, 1.99$)"), calls);
	}

	@Test
	public void shutdownLeavesStoreSilent()
	{
		assertEquals(0, ouya.OuyaShutdown());
		ouya.queryProducts("sword;");
		assertTrue(calls.isEmpty());
	}

	@Test
	public void unpaidStoreReportsNoPurchaseNorReceipts()
	{
		ouya.purchaseProduct("sword");
		ouya.queryReceipts();
		assertTrue(calls.isEmpty());
	}

	@Test
	public void paidPurchaseIsReportedAndListedInReceipts() throws Exception
	{
		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		store.signingKey = pair.getPrivate();
		Field publicKey = Ouya4Marmalade.class.getDeclaredField("mPublicKey");
		publicKey.setAccessible(true);
		publicKey.set(ouya, pair.getPublic());
		ouya.purchaseProduct("sword");
		assertEquals(Arrays.asList("ouyaReceiptCallback(sword, , , , just now)"), calls);

		calls.clear();
		ouya.queryReceipts();
		String receipt = calls.get(calls.size() - 1);
		assertTrue(receipt, receipt.startsWith("ouyaReceiptCallback(sword, , , 1.99$, "));
		assertTrue(receipt, receipt.endsWith(" " + Calendar.getInstance().get(Calendar.YEAR) + ")"));

		calls.clear();
		// A success message that has no sealed fields must produce no callback at all.
		ouya.purchaseListener.onSuccess("{}");
		assertTrue(calls.isEmpty());
	}
}
