/*
 * Bridges the Ouya store API to native code. OuyaInit sets up the facade and loads an RSA public
 * key, which is later used to decrypt receipt and purchase responses and to encrypt purchase keys.
 * queryProducts and queryReceipts hand their results to listeners that format each price and
 * report it through the native callbacks. purchaseProduct encrypts a JSON payload under a fresh
 * AES key and records its random id in a shared map. The purchase listener then removes that id
 * from the map to find which product to report. OuyaInit must run before the other calls, since
 * they all rely on the facade and the key.
 */
import android.os.Bundle;
import android.util.Base64;

import com.ideaworks3d.marmalade.LoaderActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import tv.ouya.console.api.CancelIgnoringOuyaResponseListener;
import tv.ouya.console.api.OuyaEncryptionHelper;
import tv.ouya.console.api.OuyaFacade;
import tv.ouya.console.api.OuyaResponseListener;
import tv.ouya.console.api.Product;
import tv.ouya.console.api.Purchasable;
import tv.ouya.console.api.Receipt;

class Ouya4Marmalade
{

	/**
	 * Set by OuyaInit and read by every decrypt and by the RSA step in purchaseProduct, so it must
	 * be loaded first.
	 */
	private PublicKey mPublicKey;
	/**
	 * Maps each pending purchase's random id to its product identifier; every put and remove
	 * synchronizes on the map itself.
	 */
	private final Map<String, String> mOutstandingPurchaseRequests = new HashMap<String, String>();
	
	/**
	 * Treats the value as cents and prints two decimals followed by a dollar sign, e.g. 199 gives
	 * 199 / 100.0 = 1.99 and then "1.99$"; the decimal separator follows the default locale.
	 */
	private String priceToString(int price)
	{
		return String.format("%.2f%s", price / 100.0, '$');
	}
	
	/**
	 * Decrypts the receipt list with the loaded public key and reports each receipt to native
	 * code; a decryption failure is rethrown as an unchecked exception.
	 */
	CancelIgnoringOuyaResponseListener<String> receiptListListener = new CancelIgnoringOuyaResponseListener<String>()
	{
			@Override
			public void onSuccess(String receiptResponse)
			{
				OuyaEncryptionHelper helper = new OuyaEncryptionHelper();
				List<Receipt> receipts;
				try 
				{
					receipts = helper.decryptReceiptResponse(new JSONObject(receiptResponse), mPublicKey);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
				for (Receipt r : receipts)
				{
					String price = priceToString(r.getPriceInCents());
					// Passes, in this order, the identifier, two empty strings, the formatted
					// price and the purchase date's text.
					ouyaReceiptCallback(r.getIdentifier(), "", "", price, r.getPurchaseDate().toString());
				}
		}
		
			@Override
			public void onFailure(int errorCode, String errorMessage, Bundle bundle)
			{
		}
		
			
	};

	/**
	 * Reports each returned product's identifier, name and formatted price to native code, making
	 * one callback per product.
	 */
	OuyaResponseListener<ArrayList<Product>> productListListener = new CancelIgnoringOuyaResponseListener<ArrayList<Product>>()
	{
		
		@Override
		public void onSuccess(ArrayList<Product> products)
		{
			for (Product p : products)
			{
				String price = priceToString(p.getPriceInCents());
				ouyaProductCallback(p.getIdentifier(), p.getName(), price);
			}
		}

		@Override
		public void onFailure(int errorCode, String errorMessage, Bundle bundle)
		{
		}

	};

	CancelIgnoringOuyaResponseListener<String> purchaseListener = new CancelIgnoringOuyaResponseListener<String>()
	{

		@Override
		public void onSuccess(String purchaseResult)
		{
			try 
			{
				OuyaEncryptionHelper helper = new OuyaEncryptionHelper();
				String uuid = helper.decryptPurchaseResponse(new JSONObject(purchaseResult), mPublicKey);
				String productId = null;
				synchronized (mOutstandingPurchaseRequests)
				{
					// Removing the entry means each id matches at most one response; a repeated or
					// unknown id finds null here.
					productId = mOutstandingPurchaseRequests.remove(uuid);
				}
				if (productId == null)
				{
					onFailure(3004, "No purchase outstanding for the given purchase request", Bundle.EMPTY);
					return;
				}
				// The product is reported with empty price fields and fixed date text, because the
				// decrypted response yields only the request id.
				ouyaReceiptCallback(productId, "", "", "", "just now");
			} catch (Exception e)
			{
				onFailure(3004, "Error during purchase", Bundle.EMPTY);
			}
		}

		@Override
		public void onFailure(int errorCode, String errorMessage, Bundle bundle)
		{
		}
	};

	public int OuyaInit(String devUUID)
	{
		OuyaFacade.getInstance().init(LoaderActivity.m_Activity, devUUID);
		
		// Load RSA public key
		try
		{
			InputStream in = new ByteArrayInputStream(new byte[]{48, -127, -97, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0, 3, -127, -115, 0, 48, -127, -119, 2, -127, -127, 0, -69, 29, 9, -108, 12, 99, -10, -83, 126, 102, -54, -38, 93, -126, -13, -34, -2, -50, -125, 76, 90, -102, -124, -41, -6, 78, -25, -24, -78, -57, -97, -36, 96, -87, 37, -92, -63, -62, 90, 20, -54, -23, 19, 24, -99, 27, 110, 34, 69, 75, 27, -25, -30, 15, 102, -71, -59, -10, 121, 40, 118, 95, 60, -90, 80, 108, 29, 115, 26, 39, 27, 10, -97, -120, 111, -102, -87, 87, 89, -31, -60, -124, 31, -49, 48, 48, 87, -82, 55, 6, -68, -124, 18, -16, 90, -74, -13, 89, 17, 49, 94, 60, 10, -97, 110, 102, 62, 23, -5, -9, 61, 105, 122, -116, -70, -4, 64, -77, -96, -19, -114, -124, 67, 121, 77, 100, -72, -87, 2, 3, 1, 0, 1});
			byte[] publicKeyBytes = new byte[in.available()];
			in.read(publicKeyBytes);
			in.close();

			// The embedded bytes are parsed as an X.509-encoded RSA public key; any failure here
			// aborts init with an unchecked exception.
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			mPublicKey = keyFactory.generatePublic(keySpec);

		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}

		return 0;
	}

	public int OuyaShutdown()
	{
		OuyaFacade.getInstance().shutdown();
		return 0;
	}

	public void queryProducts(String identifiers)
	{
		// Identifiers are separated by semicolons, so "a;b" asks for two products; an empty string
		// still yields one empty identifier.
		String[] ids = identifiers.split(";");

		ArrayList<Purchasable> productsToLookup = new ArrayList<Purchasable>();
		for (String id : ids)
		{
			productsToLookup.add(new Purchasable(id));
		}

		OuyaFacade.getInstance().requestProductList(productsToLookup, productListListener);
	}

	public void queryReceipts()
	{
		OuyaFacade.getInstance().requestReceipts(receiptListListener);
	}

	public void purchaseProduct(String identifier)
	{
		try
		{
			// Generate a uuid
			SecureRandom generator = SecureRandom.getInstance("SHA1PRNG");
			// The request id is a random 64-bit value written in hex without leading zeros, so it
			// is 1 to 16 characters long.
			String uuid = Long.toHexString(generator.nextLong());

			// Build JSON payload
			JSONObject purchaseRequestJson = new JSONObject();
			purchaseRequestJson.put("uuid", uuid);
			purchaseRequestJson.put("identifier", identifier);
			String purchaseRequest = purchaseRequestJson.toString();

			// Generate key
			byte[] key = new byte[16];
			generator.nextBytes(key);
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

			// Generate IV
			byte[] iv = new byte[16];
			generator.nextBytes(iv);
			IvParameterSpec ivSpec = new IvParameterSpec(iv);

			// Encrypt payload using AES key
			Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
			aesCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			byte[] utf8EncodedPurchaseRequest = purchaseRequest.getBytes("UTF-8");
			byte[] encryptedPurchaseRequest = aesCipher.doFinal(utf8EncodedPurchaseRequest);

			// Encrypt AES key using public key
			Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
			rsaCipher.init(Cipher.ENCRYPT_MODE, mPublicKey);
			byte[] encryptedKey = rsaCipher.doFinal(key);

			// Build purchase request
			Purchasable purchasable = new Purchasable(identifier,
					Base64.encodeToString(encryptedKey, Base64.NO_WRAP),
					Base64.encodeToString(ivSpec.getIV(), Base64.NO_WRAP), 
					Base64.encodeToString(encryptedPurchaseRequest, Base64.NO_WRAP));
			// The id is recorded before the request is sent, so a response cannot arrive before
			// its map entry exists.
			synchronized (mOutstandingPurchaseRequests)
			{
				mOutstandingPurchaseRequests.put(uuid, identifier);
			}
			OuyaFacade.getInstance().requestPurchase(purchasable, purchaseListener);
		} catch (Exception e)
		{
		}
	}

	/**
	 * These methods are implemented natively and are the only path by which results reach the
	 * native side.
	 */
	private static native void ouyaReceiptCallback(String id, String localPrice, String price, String purchaseDate, String purchaseExtra);
	private static native void ouyaProductCallback(String id, String name, String localPrice);
}
