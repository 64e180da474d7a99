package info.memoryleaks.app.server;

oneway interface INetworkRequiredListener {
    void noInternetConnection();
}
