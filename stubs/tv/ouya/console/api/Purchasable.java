// Stand-in for the OUYA SDK's purchase or product-list request item.
package tv.ouya.console.api;

public class Purchasable
{
	final String identifier;
	final String key;
	final String iv;
	final String blob;

	public Purchasable(String identifier)
	{
		this(identifier, null, null, null);
	}

	public Purchasable(String identifier, String key, String iv, String blob)
	{
		this.identifier = identifier;
		this.key = key;
		this.iv = iv;
		this.blob = blob;
	}
}
