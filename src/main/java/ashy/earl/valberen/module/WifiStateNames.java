package ashy.earl.valberen.module;

import android.net.wifi.WifiManager;

// Names of WifiManager's Wi-Fi and hotspot states, for the log
public final class WifiStateNames {

    private WifiStateNames() {
    }

    public static String wifiStateToString(int state) {
        return ConstantNames.nameOf(WifiManager.class, "WIFI_STATE_", state);
    }

    public static String apStateToString(int state) {
        return ConstantNames.nameOf(WifiManager.class, "WIFI_AP_STATE_", state);
    }
}
