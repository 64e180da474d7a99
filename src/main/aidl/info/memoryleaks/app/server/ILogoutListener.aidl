package info.memoryleaks.app.server;

oneway interface ILogoutListener {
    void onLogout();
    void onLogin();
}
