// Compile-only declaration of the hidden android.net.wifi.ScanSettings that IWifiManager's
// startScan took before API 28. It is kept out of the build output.
package android.net.wifi;

public class ScanSettings {
}
