package ashy.earl.valberen.module.net.wifi;

// Framework WifiConfiguration members added after the first API levels this runs on
final class WifiCompat {

    private WifiCompat() {
    }

    // API 23 and up
    static void setProviderFriendlyName(android.net.wifi.WifiConfiguration config, String name) {
        config.providerFriendlyName = name;
    }
}
