// Stand-in for the OUYA SDK's encryption helper. A store message is JSON {"key", "iv", "blob"}:
// blob is JSON under a fresh AES key and iv, and key is that AES key under RSA.
package tv.ouya.console.api;

import android.util.Base64;

import java.security.Key;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class OuyaEncryptionHelper
{
	public List<Receipt> decryptReceiptResponse(JSONObject response, PublicKey publicKey) throws Exception
	{
		JSONArray list = open(response.getString("key"), response.getString("iv"), response.getString("blob"), publicKey).getJSONArray("receipts");
		List<Receipt> receipts = new ArrayList<Receipt>();
		for (int i = 0; i < list.length(); i++)
		{
			JSONObject receipt = list.getJSONObject(i);
			receipts.add(new Receipt(receipt.getString("identifier"), receipt.getInt("priceInCents"), new Date(receipt.getLong("purchaseDate"))));
		}
		return receipts;
	}

	public String decryptPurchaseResponse(JSONObject response, PublicKey publicKey) throws Exception
	{
		return open(response.getString("key"), response.getString("iv"), response.getString("blob"), publicKey).getString("uuid");
	}

	static JSONObject open(String key, String iv, String blob, Key rsaKey) throws Exception
	{
		Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsaCipher.init(Cipher.DECRYPT_MODE, rsaKey);
		SecretKeySpec keySpec = new SecretKeySpec(rsaCipher.doFinal(Base64.decode(key, Base64.NO_WRAP)), "AES");
		Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aesCipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(Base64.decode(iv, Base64.NO_WRAP)));
		return new JSONObject(new String(aesCipher.doFinal(Base64.decode(blob, Base64.NO_WRAP)), "UTF-8"));
	}

	static String seal(JSONObject message, Key rsaKey) throws Exception
	{
		SecureRandom random = new SecureRandom();
		byte[] key = new byte[16];
		random.nextBytes(key);
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsaCipher.init(Cipher.ENCRYPT_MODE, rsaKey);
		JSONObject sealed = new JSONObject();
		sealed.put("key", Base64.encodeToString(rsaCipher.doFinal(key), Base64.NO_WRAP));
		sealed.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
		sealed.put("blob", Base64.encodeToString(aesCipher.doFinal(message.toString().getBytes("UTF-8")), Base64.NO_WRAP));
		return sealed.toString();
	}
}
