// Stand-in for the OUYA SDK's listener that ignores cancellations.
package tv.ouya.console.api;

public abstract class CancelIgnoringOuyaResponseListener<T> implements OuyaResponseListener<T>
{
	@Override
	public void onCancel()
	{
	}
}
