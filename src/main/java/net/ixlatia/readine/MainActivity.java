/*
 * Capacitor host activity exposing the Unpacker plugin to the web layer.
 */
package net.ixlatia.readine;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge.
        this.registerPlugin(UnpackerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
