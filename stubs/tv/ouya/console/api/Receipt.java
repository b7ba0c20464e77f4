// Stand-in for the OUYA SDK's purchase receipt.
package tv.ouya.console.api;

import java.util.Date;

public class Receipt
{
	private final String identifier;
	private final int priceInCents;
	private final Date purchaseDate;

	public Receipt(String identifier, int priceInCents, Date purchaseDate)
	{
		this.identifier = identifier;
		this.priceInCents = priceInCents;
		this.purchaseDate = purchaseDate;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public int getPriceInCents()
	{
		return priceInCents;
	}

	public Date getPurchaseDate()
	{
		return purchaseDate;
	}
}
