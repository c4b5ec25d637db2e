package io.chay.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: the part of the phone's WebView provider that Robolectric lacks. Capacitor's Bridge
 * hands its service-worker client to it; there is no service worker here, so it only keeps it.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  private static ServiceWorkerController instance;

  @Implementation
  protected static synchronized ServiceWorkerController getInstance() {
    if (instance == null) {
      instance = new ServiceWorkerController() {
        private ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
          this.client = client;
        }
      };
    }
    return instance;
  }
}
