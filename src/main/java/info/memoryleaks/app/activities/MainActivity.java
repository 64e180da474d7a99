/*
 * Runs the main screen: a sliding side menu beside a main area that shows either one reused
 * shopping-list fragment or a registration fragment. Most work goes through the server interface
 * returned by getServerInfo(), which may be null until onServerConnected runs. Work that needs the
 * server but comes too early is put off and finished there: a list title left empty, and an access
 * key taken from an opened link. The activity keeps its own back history of shown screens, and the
 * last shown list id in shared preferences. Sync callbacks arrive through a listener stub and are
 * posted to the UI thread to start and stop the sync button's animation.
 */
package info.memoryleaks.app.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.targets.ActionItemTarget;
import com.github.amlcurran.showcaseview.targets.ActionViewTarget;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import info.memoryleaks.app.HelpShower;
import info.memoryleaks.app.Logger;
import info.memoryleaks.app.R;
import info.memoryleaks.app.base.ServerOwnerActivity;
import info.memoryleaks.app.fragments.LotListFragment;
import info.memoryleaks.app.fragments.MenuFragment;
import info.memoryleaks.app.fragments.RegistrationFragment;
import info.memoryleaks.app.server.INetworkRequiredListener;
import info.memoryleaks.app.server.IServerInfo;
import info.memoryleaks.app.server.ISyncListener;
import info.memoryleaks.app.server.types.LotlistClient;

import java.util.Stack;

/**
 * The menu and registration fragments call back into this activity: a picked list arrives as
 * showList, a login request as requestLogin, and a finished login returns to the last list.
 */
public class MainActivity extends ServerOwnerActivity
		implements MenuFragment.ILoginStarter, MenuFragment.IListShower, RegistrationFragment.ILoginExpectant {
	private final static String TAG = MainActivity.class.getName();

	/**
	 * Preference key for the local id last passed to showList(long, boolean); showLastList reads
	 * it on create and after login.
	 */
	private final static String LAST_SHOWN_LIST = MainActivity.class.getName() + ".lastshownlist";

	/**
	 * Access request key in case onServerConnected called later then user clicked on activity link
	 */
	private String accessRequestKey = null;

	/**
	 * View with animation. Holding for stop animation after synchronization end
	 */
	private View syncAnimationView = null;

	/**
	 * Mark in cart as bought menu item. Holding for changing visibility in several event handlers
	 */
	private MenuItem markInCartAsBoughtMenuItem = null;

	/**
	 * Set to true when a list is shown before the server is connected. In such case we wait for
	 * onServerConnected and update the title of the opened list there
	 */
	private boolean updateListName = false;

	@Override
	protected void onServerConnected() {
		IServerInfo si = getServerInfo();
		if (si != null) {
			try {
				si.addNetworkRequiredListener(networkRequiredListener);
				if (updateListName) {
					updateListName = false;
					if (!history.empty()) {
						BackStep bs = history.peek();
						if (bs.fragmentType == BackStep.FragmentType.LIST) {
							LotlistClient llc = si.getLotlistByLocalId(bs.listId);
							if (llc != null) {
								ActionBar ab = getActionBar();
								if (ab != null) {
									ab.setTitle(llc.serverLotList.getName());
								}
							}
						}
					}
				}
			} catch (RemoteException e) {
				Logger.e(TAG, e);
			}
		}
		if (accessRequestKey != null) {
			// The access request runs in an AsyncTask, as in checkSharingListAdd; if the remote
			// call throws, the key stays set and is tried again on the next connection.
			new AsyncTask() {
				@Override
				protected Object doInBackground(Object[] params) {
					IServerInfo si = getServerInfo();
					if (si != null) {
						try {
							si.getLotlistAccess(accessRequestKey);
							// sent once: a later reconnect does not ask again
							accessRequestKey = null;
						} catch (RemoteException e) {
							Logger.e(TAG, e);
						}
					}
					return null;
				}
			}.execute();
		}
	}

	@Override
	protected void onServerDisconnected() {
		// Unregisters the listener added in onServerConnected, which runs again on every resume.
		try {
			getServerInfo().removeNetworkRequiredListener(networkRequiredListener);
		} catch (RemoteException e) {
			Logger.e(TAG, e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.onResumeActivity(this);
		boolean firstStart = false;
		if (firstStart) {
			showHelp();
		}
	}

	/**
	 * Builds a help tour from the home button, the sync action and, when the list fragment and its
	 * view exist, its new-element text and type group. Each missing piece is logged and skipped,
	 * so the tour still starts with the targets that were found.
	 */
	private void showHelp() {
		HelpShower helpShower = new HelpShower();
		helpShower.addHelpTarget(this, new ActionViewTarget(this, ActionViewTarget.Type.HOME),
				getString(R.string.fe_left_menu_main), getString(R.string.fe_left_menu_addition));
		helpShower.addHelpTarget(this, new ActionItemTarget(this, R.id.menu_main_activity_actoni_sync),
				getString(R.string.fe_sync_button_main), getString(R.string.fe_sync_button_addition));
		if (lotListFragment != null) {
			View fragmentView = lotListFragment.getView();
			if (fragmentView != null) {
				View newElementText = fragmentView.findViewById(R.id.fragment_lot_list_new_element_text);
				if (newElementText != null) {
					helpShower.addHelpTarget(this, new ViewTarget(newElementText),
							getString(R.string.fe_product_name_main), getString(R.string.fe_product_name_addition));
				} else {
					Logger.e(TAG, new IllegalStateException("New element text not found in fragment view"));
				}
				View typeGroup = fragmentView.findViewById(R.id.fragment_lot_list_type_group);
				if (typeGroup != null) {
					helpShower.addHelpTarget(this, new ViewTarget(typeGroup), getString(R.string.fe_product_type_main),
							getString(R.string.fe_product_type_addition));
				} else {
					Logger.e(TAG, new IllegalStateException("Type group not found in fragment view"));
				}
			} else {
				Logger.e(TAG, new IllegalStateException("Fragment view is null"));
			}
		} else {
			Logger.e(TAG, new IllegalStateException("Fragment is null"));
		}
		helpShower.start();
	}

	@Override
	protected void onPause() {
		Logger.onPauseActivity(this);
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
		}
		checkSharingListAdd();
		// The menu fragment is added only on a fresh start, because after recreation the fragment
		// manager restores the one it already had.
		if (savedInstanceState == null) {
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			t.replace(R.id.menu_frame, new MenuFragment());
			t.commit();
		}

		SlidingMenu sm = getSlidingMenu();
		sm.setShadowDrawable(R.drawable.slidingmenu_shadow);
		sm.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// The fade degree is a float value in the resources, so it is read through
		// TypedValue.getFloat.
		TypedValue outVal = new TypedValue();
		getResources().getValue(R.dimen.slidingmenu_fade_degree, outVal, true);
		sm.setFadeDegree(outVal.getFloat());
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		showLastList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main_activity, menu);
		markInCartAsBoughtMenuItem = menu.findItem(R.id.menu_main_activity_action_bought);
		MenuItem item = menu.findItem(R.id.menu_main_activity_actoni_sync);
		item.setActionView(R.layout.view_sync_button);
		syncAnimationView = item.getActionView().findViewById(R.id.view_sync_button_image);
		syncAnimationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestSynchronization();
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Does nothing while no server is connected; progress and the result come back through
	 * syncListener.
	 */
	private void requestSynchronization() {
		IServerInfo si = getServerInfo();
		if (si != null) {
			try {
				si.syncWithServer(syncListener);
			} catch (RemoteException e) {
				Logger.e(TAG, e);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				getSlidingMenu().showMenu();
				break;
			case R.id.menu_main_activity_actoni_sync:
				requestSynchronization();
				break;
			case R.id.menu_main_activity_action_bought:
				IServerInfo si = getServerInfo();
				LotListFragment llf = getLotListFragment(false);
				// Skipped when no list fragment exists or it reports -1L as its list id; passing
				// false avoids creating a fragment just for this check.
				if (si != null && llf != null && llf.getListId() != -1L) {
					try {
						si.markInCartAsBought(llf.getListId());
					} catch (RemoteException e) {
						Logger.e(TAG, e);
					}
				}
				break;
			case R.id.menu_main_activity_action_help:
				showHelp();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	/**
	 * The key is sent from a background task. If no server is connected yet, it is saved in the
	 * field so that onServerConnected can send it.
	 */
	private void checkSharingListAdd() {
		Intent myIntent = getIntent();
		Uri myData = myIntent.getData();

		// Only links to our own domain are handled, and the last path segment is the access key.
		// For example, "/share/abc" splits into "", "share", "abc" and gives "abc"; "/" gives none.
		if (myData != null && myData.getHost() != null && myData.getHost().equals(getString(R.string.our_domain))) {
			String[] s = myData.getPath().split("/");
			if (s.length == 0) {
				return;
			}
			final String accessRequestKey = s[s.length - 1];
			new AsyncTask() {
				@Override
				protected Object doInBackground(Object[] params) {
					IServerInfo si = getServerInfo();
					if (si != null) {
						try {
							si.getLotlistAccess(accessRequestKey);
						} catch (RemoteException e) {
							Logger.e(TAG, e);
						}
					} else {
						// The local constant hides the field of the same name, so the field is
						// reached through MainActivity.this.
						MainActivity.this.accessRequestKey = accessRequestKey;
					}
					return null;
				}
			}.execute();
		}
	}

	/**
	 * All work is posted through runOnUiThread, so callers on any thread may use it. The title,
	 * the bought item's visibility, the history entry and the closing of the sliding menu all
	 * follow the fragment being shown.
	 */
	private void setMainFragment(final Fragment fragment, final String title, final boolean addToHistory) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The reused list fragment may already be shown; replacing a fragment with itself
				// never settles in the support library.
				if (!fragment.isAdded()) {
					FragmentTransaction t = getSupportFragmentManager().beginTransaction();
					t.replace(R.id.main_layout, fragment);
					t.commit();
				}
				ActionBar actionBar = getActionBar();
				if (actionBar != null) {
					actionBar.setTitle(title);
				}
				if (markInCartAsBoughtMenuItem != null) {
					markInCartAsBoughtMenuItem.setVisible(fragment instanceof LotListFragment);
				}
				// Only list and registration screens are recorded, and any other fragment empties
				// the history.
				if (addToHistory) {
					if (fragment instanceof LotListFragment) {
						history.push(BackStep.forList(((LotListFragment) fragment).getListId()));
					} else if (fragment instanceof RegistrationFragment) {
						history.push(BackStep.forRegistration());
					} else {
						history.clear();
					}
				}
				getSlidingMenu().showContent();
			}
		});
	}

	/**
	 * Calls come through the stub and are posted to the UI thread before views are touched.
	 * onSyncStarted starts the animation on the sync image, and onSyncFinished clears it and shows
	 * a toast when the server says a login is needed.
	 */
	ISyncListener syncListener = new ISyncListener.Stub() {
		@Override
		public void onSyncFinished(final boolean loginRequired) throws RemoteException {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (syncAnimationView != null) {
						syncAnimationView.clearAnimation();
					}
					if (loginRequired) {
						Toast.makeText(MainActivity.this, getString(R.string.login_reqired), Toast.LENGTH_LONG).show();
					}
				}
			});
		}

		@Override
		public void onSyncStarted() throws RemoteException {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.sync_animation);
					syncAnimationView.startAnimation(animation);
				}
			});
		}
	};

	/**
	 * A single list fragment is reused for every list; showList changes its id rather than making
	 * a new one.
	 */
	private LotListFragment lotListFragment = null;

	@Override
	public void requestLogin() {
		showRegistration(true);
	}

	@Override
	public void onLoginSuccess() {
		showLastList();
	}

	/**
	 * Executed by MenuFragment when user selects list to display
	 * @param localId users list key in local db
	 */
	@Override
	public void showList(long localId) {
		showList(localId, true);
	}

	/**
	 * Falls back to local id 1 when no id has been saved, so the default given to getLong is never
	 * used.
	 */
	public void showLastList() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		long listId = 1;
		if (sharedPreferences.contains(LAST_SHOWN_LIST)) {
			listId = sharedPreferences.getLong(LAST_SHOWN_LIST, 0);
		}
		showList(listId, true);
	}

	/**
	 * The id is saved first so the next start reopens this list. With no server the title stays
	 * empty, and updateListName asks onServerConnected to fill it in; it also stays empty when a
	 * connected server has no list with that id.
	 */
	private void showList(long localId, boolean addToHistory) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPreferences.edit().putLong(LAST_SHOWN_LIST, localId).apply();
		String listName = "";
		IServerInfo si = getServerInfo();
		if (si != null) {
			try {
				LotlistClient lotList = si.getLotlistByLocalId(localId);
				if (lotList != null) {
					listName = lotList.serverLotList.getName();
				}
			} catch (RemoteException e) {
				Logger.e(TAG, e);
			}
		} else {
			updateListName = true;
		}
		LotListFragment llf = getLotListFragment(true);
		llf.setListId(localId);
		setMainFragment(llf, listName, addToHistory);
	}

	public void setLotListFragment(LotListFragment lotListFragment) {
		if (this.lotListFragment != lotListFragment) {
			this.lotListFragment = lotListFragment;
		}
	}

	/**
	 * With createIfNull false this may return null, and callers must check for that.
	 */
	private LotListFragment getLotListFragment(boolean createIfNull) {
		if (createIfNull && lotListFragment == null) {
			lotListFragment = new LotListFragment();
		}
		return lotListFragment;
	}

	private void showRegistration(boolean addToHistory) {
		setMainFragment(new RegistrationFragment(), getString(R.string.login_fragment_title), addToHistory);
	}

	/**
	 * The top of the stack is the screen on display, and each entry holds what is needed to show
	 * it again.
	 */
	Stack<BackStep> history = new Stack<BackStep>();

	@Override
	public void onBackPressed() {
		history.pop();
		if (!history.empty()) {
			BackStep nextStep = history.peek();
			switch (nextStep.fragmentType) {
				case LIST:
					showList(nextStep.listId, false);
					break;
				case REGISTRATION:
					showRegistration(false);
					break;
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * listId matters only for LIST steps; forRegistration leaves it at 0.
	 */
	static class BackStep {
		public FragmentType fragmentType;

		public long listId;

		public static BackStep forList(long listId) {
			BackStep result = new BackStep();
			result.fragmentType = FragmentType.LIST;
			result.listId = listId;
			return result;
		}

		public static BackStep forRegistration() {
			BackStep result = new BackStep();
			result.fragmentType = FragmentType.REGISTRATION;
			return result;
		}

		public enum FragmentType {
			LIST, REGISTRATION, SETTINGS
		}
	}

	/**
	 * Shows a toast on the UI thread when the server reports that it needs an internet connection.
	 */
	class NetworkRequiredListener extends INetworkRequiredListener.Stub {

		@Override
		public void noInternetConnection() throws RemoteException {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MainActivity.this, getString(R.string.internet_required), Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * One instance is kept so that onServerDisconnected removes the same object that
	 * onServerConnected added.
	 */
	private final NetworkRequiredListener networkRequiredListener = new NetworkRequiredListener();
}
