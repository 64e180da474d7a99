package info.memoryleaks.app.server;

oneway interface IUpdateListListener {
    void onAllListUpdateStart();
    void onAllListUpdateFinished();
    void onListUpdated(long listId);
    void onListAddedOrRemoved();
}
