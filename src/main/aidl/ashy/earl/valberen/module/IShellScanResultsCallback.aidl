package ashy.earl.valberen.module;

interface IShellScanResultsCallback {
    void onScanResultsAvailable();
}
