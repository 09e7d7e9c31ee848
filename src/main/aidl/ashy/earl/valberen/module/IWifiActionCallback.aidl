package ashy.earl.valberen.module;

interface IWifiActionCallback {
    void onSuccess();

    void onFailure(int reason);
}
