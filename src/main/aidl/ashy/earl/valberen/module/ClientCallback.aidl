package ashy.earl.valberen.module;

interface ClientCallback {
    void onStatusUpdate(int status, float percent);

    void onPayloadApplicationComplete(int errorCode);
}
