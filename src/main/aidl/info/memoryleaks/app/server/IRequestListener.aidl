package info.memoryleaks.app.server;

oneway interface IRequestListener {
    void onFail(boolean hasServerAnswer, String serverCode);
    void onSuccess();
}
