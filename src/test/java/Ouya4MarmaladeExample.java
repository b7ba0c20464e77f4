/*
 * Runs the engine once under Robolectric. start puts two products into the shared store catalogue
 * and builds Main, and the test then calls Ouya4Marmalade's init, product query, receipt query,
 * purchase and shutdown in that order. NativeSide replaces Ouya4Marmalade's two callback methods,
 * so every callback is added to calls and printed. Ouya4MarmaladeTest reuses both start and calls.
 */
import com.mirevo.hd.Main;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import tv.ouya.console.api.OuyaFacade;
import tv.ouya.console.api.Product;

// Plays the engine: starts Main, runs each store job, prints what each returns and each callback.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Ouya4MarmaladeExample.NativeSide.class)
public class Ouya4MarmaladeExample
{
	// The engine's native side of the two callbacks.
	@Implements(Ouya4Marmalade.class)
	public static class NativeSide
	{
		/**
		 * Static and shared with Ouya4MarmaladeTest, which clears it before each test; nothing
		 * else empties it.
		 */
		static final List<String> calls = new ArrayList<String>();

		@Implementation
		protected static void ouyaReceiptCallback(String id, String localPrice, String price, String purchaseDate, String purchaseExtra)
		{
			record("ouyaReceiptCallback", id, localPrice, price, purchaseDate, purchaseExtra);
		}

		@Implementation
		protected static void ouyaProductCallback(String id, String name, String localPrice)
		{
			record("ouyaProductCallback", id, name, localPrice);
		}

		private static void record(String callback, String... values)
		{
			// Produces entries such as ouyaProductCallback(sword, Sword, 1.99$); empty values show
			// as gaps like ", , ".
			calls.add(callback + "(" + String.join(", ", values) + ")");
			System.out.println(calls.get(calls.size() - 1));
		}
	}

	static Main start()
	{
		OuyaFacade.getInstance().catalogue.put("sword", new Product("sword", "Sword", 199));
		OuyaFacade.getInstance().catalogue.put("shield", new Product("shield", "Shield", 99));
		// setup drives the activity through creation and resume, so Main's onCreate runs before
		// any store call.
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	@Test
	public void run()
	{
		start();
		String products = System.getProperty("products", "sword;shield;");
		Ouya4Marmalade ouya = new Ouya4Marmalade();
		System.out.println("OuyaInit: " + ouya.OuyaInit("developer-id"));
		ouya.queryProducts(products);
		ouya.queryReceipts();
		// Buys the product named by the purchase property, or else the first listed one, which is
		// sword for the default list.
		ouya.purchaseProduct(System.getProperty("purchase", products.split(";")[0]));
		System.out.println("OuyaShutdown: " + ouya.OuyaShutdown());
	}
}
