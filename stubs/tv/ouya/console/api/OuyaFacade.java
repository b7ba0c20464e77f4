// Stand-in for the OUYA store service, answering synchronously and unpaid: only a test sets
// signingKey, the private key for the app's public key, to make it paid.
package tv.ouya.console.api;

import android.content.Context;
import android.os.Bundle;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OuyaFacade
{
	private static final OuyaFacade INSTANCE = new OuyaFacade();

	public final Map<String, Product> catalogue = new HashMap<String, Product>();
	public PrivateKey signingKey;
	private final JSONArray receipts = new JSONArray();
	private boolean running;

	public static OuyaFacade getInstance()
	{
		return INSTANCE;
	}

	/**
	 * This ignores the Context and developer id, whereas the OUYA SDK's facade uses them to
	 * connect to the store service.
	 */
	public void init(Context context, String developerId)
	{
		running = true;
	}

	public void shutdown()
	{
		running = false;
	}

	public void requestProductList(List<Purchasable> purchasables, OuyaResponseListener<ArrayList<Product>> listener)
	{
		ArrayList<Product> products = new ArrayList<Product>();
		for (Purchasable purchasable : purchasables)
		{
			if (catalogue.containsKey(purchasable.identifier))
			{
				products.add(catalogue.get(purchasable.identifier));
			}
		}
		answer(listener, running ? products : null);
	}

	public void requestPurchase(Purchasable purchasable, OuyaResponseListener<String> listener)
	{
		if (!running)
		{
			answer(listener, null);
			return;
		}
		if (signingKey == null)
		{
			listener.onCancel();
			return;
		}
		String answer = null;
		try
		{
			JSONObject request = OuyaEncryptionHelper.open(purchasable.key, purchasable.iv, purchasable.blob, signingKey);
			Product product = catalogue.get(request.getString("identifier"));
			JSONObject receipt = new JSONObject().put("identifier", product.getIdentifier()).put("priceInCents", product.getPriceInCents());
			receipts.put(receipt.put("purchaseDate", System.currentTimeMillis()));
			answer = OuyaEncryptionHelper.seal(new JSONObject().put("uuid", request.getString("uuid")), signingKey);
		}
		catch (Exception e)
		{
		}
		answer(listener, answer);
	}

	public void requestReceipts(OuyaResponseListener<String> listener)
	{
		String answer = null;
		try
		{
			// Unpaid, without signingKey, sealing fails.
			answer = running ? OuyaEncryptionHelper.seal(new JSONObject().put("receipts", receipts), signingKey) : null;
		}
		catch (Exception e)
		{
		}
		answer(listener, answer);
	}

	private <T> void answer(OuyaResponseListener<T> listener, T result)
	{
		if (result == null)
		{
			listener.onFailure(1, "The store refused the request", Bundle.EMPTY);
			return;
		}
		listener.onSuccess(result);
	}
}
