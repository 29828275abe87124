/*
 * Starts the app's Capacitor bridge activity with AndroidActionsPlugin registered, so web-layer
 * calls to that plugin reach it.
 */
package app.jalvonia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before the bridge is created in super.onCreate.
        registerPlugin(AndroidActionsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
