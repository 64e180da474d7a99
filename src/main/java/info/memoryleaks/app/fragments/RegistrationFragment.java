/*
 * Login and registration form backed by the bound server service. register and login send the
 * entered credentials along with one of two IRequestListener stubs; while a request is pending,
 * ShowProgressRunnable hides the form and shows progress text, and a failure shows the form again
 * with an error text. A successful registration chains into login, and a successful login, or a
 * session that is already logged in when attaching or connecting, is reported to the host activity
 * through ILoginExpectant. View changes go through runOnUiThread because the callbacks may arrive
 * on other threads.
 */
package info.memoryleaks.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import info.memoryleaks.app.Logger;
import info.memoryleaks.app.R;
import info.memoryleaks.app.base.ServerOwnerFragment;
import info.memoryleaks.app.server.IRequestListener;
import info.memoryleaks.app.server.IServerInfo;

public class RegistrationFragment extends ServerOwnerFragment {

    private static final String TAG = RegistrationFragment.class.getName();
    /**
     * Set only when the host activity implements ILoginExpectant; while null, a successful login
     * is not reported.
     */
    private ILoginExpectant loginExpectant = null;
    private Button registerButton = null;
    private Button loginButton = null;

    private TextView login = null;
    private TextView password = null;
    private View progressBar = null;
    private TextView progressTextView = null;
    private TextView errorMessage = null;

    public interface ILoginExpectant {
        void onLoginSuccess();
    }

    public RegistrationFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ILoginExpectant) {
            loginExpectant = (ILoginExpectant) activity;

            // If the service is already bound and logged in, success is reported right away; if it
            // is not bound yet, onServerConnected makes the same check.
            IServerInfo si = getServerInfo();

            if (si != null) {
                try {
                    if (si.isAlreadyLogged()) {
                        onLoginSuccess();
                    }
                } catch (RemoteException exc) {
                    Logger.e(TAG, exc);
                }

            }
        }
    }

    @Override
    public void onDetach() {
        loginExpectant = null;
        super.onDetach();
    }

    @Override
    protected void onServerConnected() {

        // A RemoteException leaves this false, so the form is shown.
        boolean alreadyLogged = false;
        try {
            alreadyLogged = getServerInfo().isAlreadyLogged();
        } catch (RemoteException exc) {
            Logger.logException(TAG, exc);
        }

        if (alreadyLogged) {
            onLoginSuccess();
        } else {
            // Hides the progress and clears both texts, showing an empty form.
            getActivity().runOnUiThread(new ShowProgressRunnable(false, "", ""));
        }
    }

    @Override
    protected void onServerDisconnected() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration, container, false);

        registerButton = (Button)view.findViewById(R.id.fragment_registration_register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });

        loginButton = (Button)view.findViewById(R.id.fragment_registration_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        login = (TextView)view.findViewById(R.id.fragment_registration_login);
        password = (TextView)view.findViewById(R.id.fragment_registration_password);
        progressBar = view.findViewById(R.id.fragment_registration_progress_bar);
        progressTextView = (TextView)view.findViewById(R.id.fragment_registration_progress_text);
        errorMessage = (TextView)view.findViewById(R.id.fragment_registration_error_message);

        return view;
    }

    /**
     * The fixed message is shown whatever hasServerAnswer and serverCode contain. An answer that
     * arrives after the form has left the screen changes nothing.
     */
    private final IRequestListener loginListener = new IRequestListener.Stub() {
        @Override
        public void onFail(boolean hasServerAnswer, String serverCode) throws RemoteException {
            if (isAdded()) {
                onRequestFail(getString(R.string.register_fragment_login_error_message));
            }
        }

        @Override
        public void onSuccess() throws RemoteException {
            onLoginSuccess();
        }
    };

    private final IRequestListener registerListener = new IRequestListener.Stub() {
        @Override
        public void onFail(boolean hasServerAnswer, String serverCode) throws RemoteException {
            if (isAdded()) {
                onRequestFail(getString(R.string.register_fragment_register_error_message));
            }
        }

        @Override
        public void onSuccess() throws RemoteException {
            // After registration succeeds, login runs with the field values as they are when this
            // callback fires, if the form is still on the screen.
            if (isAdded()) {
                login();
            }
        }
    };

    /**
     * Shows the form again with the given error text and clears the progress text.
     */
    private void onRequestFail(String text) {
        getActivity().runOnUiThread(new ShowProgressRunnable(false, "", text));
    }

    private void onLoginSuccess() {
        if (loginExpectant != null) {
            loginExpectant.onLoginSuccess();
        }
    }

    /**
     * Switches between the form and the progress view; the error text belongs to the form side, so
     * it is hidden while progress shows. Example: showProgress true makes the fields and buttons
     * INVISIBLE and the progress bar and text VISIBLE.
     */
    class ShowProgressRunnable implements Runnable {
        private final boolean showProgress;
        private final String progressText;
        private final String errorText;

        ShowProgressRunnable(boolean showProgress, String progressText, String errorText) {
            this.showProgress = showProgress;
            this.progressText = progressText;
            this.errorText = errorText;
        }

        public void run() {
            int buttonVisibility = (showProgress? View.INVISIBLE : View.VISIBLE);
            int progressVisibility = (showProgress)? View.VISIBLE : View.INVISIBLE;

            // All these views are assigned together in onCreateView, so checking login alone
            // covers the time before they exist.
            if (login != null) {
                login.setVisibility(buttonVisibility);
                password.setVisibility(buttonVisibility);
                loginButton.setVisibility(buttonVisibility);
                registerButton.setVisibility(buttonVisibility);
                errorMessage.setVisibility(buttonVisibility);
                progressBar.setVisibility(progressVisibility);
                progressTextView.setVisibility(progressVisibility);
                progressTextView.setText(progressText);
                errorMessage.setText(errorText);
            }
        }
    }

    /**
     * Progress is posted only after requestRegistration returns without throwing; on a
     * RemoteException it is only logged and the form stays as it was.
     */
    private void register() {
        try {
            getServerInfo().requestRegistration(login.getText().toString(),
                    password.getText().toString(), registerListener);

            getActivity().runOnUiThread(new ShowProgressRunnable(true,
                    getActivity().getString(R.string.try_to_register), ""));
        } catch (RemoteException exc) {
            Logger.logException(TAG, exc);
        }

    }

    /**
     * Called from the login button and from registerListener's onSuccess, so it may run off the UI
     * thread. Progress is posted before the request, so that a fail callback posted during the
     * request runs after it. If the request throws, the form is shown again.
     */
    private void login() {
        try {
            getActivity().runOnUiThread(new ShowProgressRunnable(true,
                    getActivity().getString(R.string.try_to_login), ""));

            getServerInfo().requestLogin(login.getText().toString(),
                    password.getText().toString(), loginListener);

        } catch (RemoteException exc) {
            Logger.logException(TAG, exc);
            getActivity().runOnUiThread(new ShowProgressRunnable(false, "", ""));
        }
    }
}
