/*
 * Static helpers that each make one Android platform call, either a constructor or a method on a
 * passed service, forwarding the arguments unchanged and returning the result. The methods share
 * no state and need no call order.
 */
package androidx.tracing;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRoute2Info;
import android.webkit.TracingConfig;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;

import dalvik.system.DelegateLastClassLoader;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
	public static void m_2() {
	}

	public static void m$1() {
	}

	public static Intent m(CastRemoteDisplayLocalService service,
			BroadcastReceiver receiver, IntentFilter filter, int flags) {
		// The flags argument goes to the platform's registerReceiver overload that takes flags,
		// rather than the two-argument form.
		return service.registerReceiver(receiver, filter, flags);
	}

	/**
	 * This loader searches dexPath before the parent for most classes, reversing the usual
	 * parent-first order.
	 */
	public static DelegateLastClassLoader m(String dexPath, ClassLoader parent) {
		return new DelegateLastClassLoader(dexPath, parent);
	}

	public static MediaRoute2Info.Builder m(String id, CharSequence defaultRouteName) {
		return new MediaRoute2Info.Builder(id, defaultRouteName);
	}

	public static TracingConfig.Builder m() {
		return new TracingConfig.Builder();
	}

	public static WebMessage m(String data, WebMessagePort[] ports) {
		return new WebMessage(data, ports);
	}

	/**
	 * The raw Class parameter means the service comes back as Object, so callers must cast it.
	 */
	public static Object m(CastRemoteDisplayLocalService service, Class serviceClass) {
		return service.getSystemService(serviceClass);
	}
}
