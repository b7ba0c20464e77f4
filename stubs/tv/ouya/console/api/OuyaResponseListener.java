// Stand-in for the OUYA SDK's store response listener.
package tv.ouya.console.api;

import android.os.Bundle;

public interface OuyaResponseListener<T>
{
	void onSuccess(T result);

	void onFailure(int errorCode, String errorMessage, Bundle optionalData);

	void onCancel();
}
