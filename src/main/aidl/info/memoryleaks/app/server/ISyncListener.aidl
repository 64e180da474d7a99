package info.memoryleaks.app.server;

oneway interface ISyncListener {
    void onSyncFinished(boolean loginRequired);
    void onSyncStarted();
}
