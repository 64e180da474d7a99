/*
 * Shows the lots of one list, chosen by setListId, in a swipe-enabled ListView and routes every
 * change through the IServerInfo service. Lots are added from the text field and a row of
 * colour-coded type buttons, edited through the shared EditLotFragment, toggled in or out of the
 * cart by a tap on a row, and removed by swiping a row far enough. The service reports changes
 * through UpdateListListener, which is registered while connected. Each report makes the adapter
 * reload the whole list with getAllLots and swap it in on the UI thread. The only state shared by
 * these paths is myListId and the adapter's elements list.
 */
package info.memoryleaks.app.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import info.memoryleaks.Model;
import info.memoryleaks.app.Logger;
import info.memoryleaks.app.R;
import info.memoryleaks.app.activities.MainActivity;
import info.memoryleaks.app.base.ServerOwnerFragment;
import info.memoryleaks.app.dialogs.EditLotFragment;
import info.memoryleaks.app.server.IServerInfo;
import info.memoryleaks.app.server.IUpdateListListener;
import info.memoryleaks.app.server.types.LotClient;
import info.memoryleaks.app.views.LotViewManager;

import java.util.LinkedList;
import java.util.List;

public class LotListFragment extends ServerOwnerFragment implements EditLotFragment.ILotSaver {
    private static final String TAG = LotListFragment.class.getName();
    /**
     * Bundle key under which the shown list id is kept across recreation.
     */
    private static final String SAVED_LOCAL_ID = LotListFragment.class.getName() + ".local_id";
    /**
     * Suggestions offered by the auto-complete drop-down of the new-lot field.
     */
    private static final String[] EXAMPLE_ARRAY = {
            "Bread. ", "Milk. ", "Salt. "
    };

    /**
     * Initial value of myListId until a list is chosen. EditLotFragment also uses it for both ids
     * of a blank lot.
     */
    public static final long DEFAULT_LOCAL_ID = -1;

    public long getListId() {
        return myListId;
    }

    /**
     * The adapter reloads at once, from the service if connected, otherwise with an empty list.
     */
    public void setListId(long value) {
        myListId = value;
        adapter.updateElements();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registers itself with the hosting MainActivity, if that is the host.
        if (activity instanceof MainActivity) {
            ((MainActivity)activity).setLotListFragment(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_lot_list, container, false);
        ListView listViewSwipable = (ListView)result.findViewById(R.id.fragment_lot_list_lots_swipable);
        listViewSwipable.setAdapter(adapter);

        newElementText = (AutoCompleteTextView)result.findViewById(R.id.fragment_lot_list_new_element_text);
        newElementText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = true;
                // Either a hardware Enter key or the keyboard's Done action adds the lot. Any
                // other action returns false, so the system handles it.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    addLotFromViews();
                } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addLotFromViews();
                } else {
                    handled = false;
                }
                return handled;
            }
        });

        ArrayAdapter<String> completeAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, EXAMPLE_ARRAY);
        newElementText.setAdapter(completeAdapter);

        final Resources resources = inflater.getContext().getResources();

        typeSelector = (RadioGroup)result.findViewById(R.id.fragment_lot_list_type_group);
        // One radio button is created per colour in category_colors. Its tag is the colour's
        // index, and addLotFromViews reads that index back as the lot's type.
        final int[] groupColors = resources.getIntArray(R.array.category_colors);
        for (int i = 0; i < groupColors.length; ++i) {
            final View radioButton = new RadioButton(inflater.getContext());
            radioButton.setBackgroundColor(groupColors[i]);
            radioButton.setTag(i);
            typeSelector.addView(radioButton);
        }

        // getDimension returns the size in pixels. The cast drops the fraction, and
        // LotSwipeListener compares the result with the swipe's drag distance.
        distanceForRemove = (int)resources.getDimension(R.dimen.swipe_minimal_distance_for_remove);

        final Button addButton = (Button)result.findViewById(R.id.fragment_lot_list_add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLotFromViews();
            }
        });

        // Restores the list id shown before recreation. The adapter set above is already attached,
        // so setListId reloads it.
        if (savedInstanceState != null) {
            setListId(savedInstanceState.getLong(SAVED_LOCAL_ID));
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the shown list id so that onCreateView can restore it.
        outState.putLong(SAVED_LOCAL_ID, myListId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void saveLot(LotClient lot) {
        final IServerInfo si = getServerInfo();
        if (si != null) {
            try {
                si.updateLot(lot);
            } catch (RemoteException e) {
                Logger.e(TAG, e);
            }
        }
    }

    private void addLotFromViews() {
        // Empty text does nothing. The field is cleared only after createLot succeeds, so after a
        // remote error the text stays for another try.
        if (newElementText.getText().length() > 0) {
            final IServerInfo si = getServerInfo();
            if (si != null) {
                // The type stays 0 unless a button is checked. If more than one were checked, the
                // last one in child order would win.
                int type = 0;

                try {
                    final int count = typeSelector.getChildCount();
                    for (int i = 0; i < count; ++i) {
                        final RadioButton rb = (RadioButton)typeSelector.getChildAt(i);
                        if (rb.isChecked()) {
                            type = (Integer)rb.getTag();
                        }
                    }

                    si.createLot(newElementText.getText().toString(), type, myListId);
                    newElementText.setText("");
                } catch (RemoteException e) {
                    Logger.e(TAG, e);
                }
            }
        }
    }

    @Override
    protected void onServerConnected() {
        try {
            // Registers for update reports first, then loads the current list right away, since
            // reports cover only later changes.
            getServerInfo().addUpdateListListener(updateListListener);
            adapter.updateElements();
        } catch (RemoteException e) {
            Logger.e(TAG, e);
        }
    }

    @Override
    protected void onServerDisconnected() {
        // Unregisters the listener added in onServerConnected, so the service lets go of it.
        try {
            getServerInfo().removeUpdateListListener(updateListListener);
        } catch (RemoteException e) {
            Logger.e(TAG, e);
        }
    }

    private long myListId = DEFAULT_LOCAL_ID;
    private AutoCompleteTextView newElementText = null;
    private RadioGroup typeSelector = null;
    /**
     * One dialog instance is reused for every edit, and each click on an edit button sets it up
     * again before showing it.
     */
    private final EditLotFragment editLotDialog = new EditLotFragment();
    /**
     * Swipe threshold in pixels, set in onCreateView.
     */
    private int distanceForRemove = 0;

    private final UpdateListListener updateListListener = new UpdateListListener();
    /**
     * As an AIDL stub, its methods are called on binder threads, which is why updateElements posts
     * the list swap to the UI thread.
     */
    class UpdateListListener extends IUpdateListListener.Stub {
        @Override
        public void onAllListUpdateStart() throws RemoteException {

        }
        @Override
        public void onAllListUpdateFinished() throws RemoteException {
            // A full refresh ends by reloading whatever list is shown.
            adapter.updateElements();
        }
        @Override
        public void onListUpdated(long listId) throws RemoteException {
            // Reports about other lists are ignored, so only a change to the shown list triggers a
            // reload.
            if (listId == myListId) {
                adapter.updateElements();
            }
        }
        @Override
        public void onListAddedOrRemoved() throws RemoteException {

        }
    }

    private class EditButtonListener implements View.OnClickListener {
        EditButtonListener(LotClient lot) {
            this.lot = lot;
        }

        @Override
        public void onClick(View v) {
            // Setting the target fragment lets a dialog recreated by the fragment manager find
            // this fragment as its saver again.
            editLotDialog.setLotSaver(LotListFragment.this);
            editLotDialog.setTargetFragment(LotListFragment.this, 0);
            editLotDialog.setLot(lot);
            editLotDialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        private final LotClient lot;
    }

    private final LotElementsAdapter adapter = new LotElementsAdapter();
    class LotElementsAdapter extends BaseSwipeAdapter {

        private List<LotClient> elements = new LinkedList<>();

        /**
         * Builds the replacement list at once, falling back to an empty list when the service is
         * missing or the call fails. The swap itself runs on the UI thread when an activity is
         * attached, and inline when none is.
         */
        public void updateElements() {
            final IServerInfo si = getServerInfo();
            SetElements se = new SetElements(new LinkedList<LotClient>());
            if (si != null) {
                try {
                    se = new SetElements(si.getAllLots(myListId));
                } catch (RemoteException e) {
                    Logger.e(TAG, e);
                }
            }

            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(se);
            } else {
                se.run();
            }
        }

        @Override
        public int getCount() {
            return elements.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getSwipeLayoutResourceId(int i) {
            return R.id.view_lot_swipable_swipelayout;
        }

        @Override
        public View generateView(int i, ViewGroup viewGroup) {
            // Every row view gets the same swipeListener, which tells rows apart by the position
            // tag set in fillValues.
            View result = LotViewManager.createLotView(getActivity());
            if (result instanceof SwipeLayout) {
                final SwipeLayout swipeLayout = (SwipeLayout)result;
                swipeLayout.addSwipeListener(swipeListener);
            }
            return result;
        }

        @Override
        public void fillValues(int i, View view) {
            // The guard skips positions beyond the current list. A position can fall outside it
            // while elements is being replaced.
            if (i < elements.size()) {
                final LotClient lot = elements.get(i);
                LotViewManager.updateView(view, lot, new EditButtonListener(lot));
                // The position stored here is what LotSwipeListener.onOpen reads back to find
                // which lot was swiped away.
                view.setTag(i);
                view.setOnTouchListener(new View.OnTouchListener() {
                    private float lastX;
                    private float lengthX;

                    @Override
                    public boolean onTouch(final View v, MotionEvent event) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN: {
                                lastX = event.getX();
                                lengthX = 0;
                                break;
                            }
                            case MotionEvent.ACTION_UP: {
                                // lengthX sums horizontal movement in either direction, so a
                                // slight wobble still counts as a tap. For example, a press at
                                // x=100 that moves to 104 and then 98 gives 4 + 6 = 10, which is
                                // not below 10, so the tap is not taken.
                                if (lengthX < 10) {
                                    final Animation animation =
                                            AnimationUtils.loadAnimation(getActivity(), R.anim.element_bought);
                                    animation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) { }
                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            // The in-cart flag is flipped only after the animation
                                            // ends, and it is checked against the lot captured
                                            // when this row was filled.
                                            final IServerInfo si = getServerInfo();
                                            if (si != null) {
                                                final boolean inCart = !lot.serverLot.getInCart();
                                                final Model.Lot.Builder builder = Model.Lot.newBuilder(lot.serverLot);
                                                builder.setInCart(inCart);

                                                try {
                                                    // newServerLot keeps the lot's ids and carries the
                                                    // rebuilt Model.Lot with the flipped flag.
                                                    si.updateLot(lot.newServerLot(builder.build()));
                                                } catch (RemoteException e) {
                                                    Logger.e(TAG, e);
                                                }
                                            }
                                        }
                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });

                                    v.startAnimation(animation);
                                }
                                break;
                            }
                            case MotionEvent.ACTION_MOVE: {
                                lengthX += Math.abs(lastX - event.getX());
                                lastX = event.getX();
                                break;
                            }
                        }
                        // Returning false leaves the touch to the swipe layout and list, so
                        // swiping still works alongside tap detection.
                        return false;
                    }
                });
            }
        }

        private class LotSwipeListener implements SwipeLayout.SwipeListener {
            @Override
            public void onStartOpen(SwipeLayout swipeLayout) { }
            @Override
            public void onOpen(SwipeLayout swipeLayout) {
                // Only an opening drag longer than distanceForRemove deletes the lot. A shorter
                // one leaves the row open.
                if (swipeLayout.getDragDistance() > distanceForRemove) {
                    Logger.debug(TAG, "distanceForRemove:" + distanceForRemove);
                    final Object tag = swipeLayout.getTag();
                    if (tag instanceof Integer) {
                        final int position = (Integer)tag;
                        if (position < elements.size()) {
                            final LotClient lot = elements.get(position);
                            // The row is removed locally and redrawn before the service call, so
                            // it disappears even if the remote removal fails. The server's next
                            // update report then reloads the list.
                            elements.remove(position);
                            notifyDataSetChanged();
                            final IServerInfo si = getServerInfo();
                            if (si != null) {
                                try {
                                    si.removeLot(lot.localId);
                                } catch (RemoteException e) {
                                    Logger.e(TAG, e);
                                }
                            }
                        }
                    }
                }
            }
            @Override
            public void onStartClose(SwipeLayout swipeLayout) { }
            @Override
            public void onClose(SwipeLayout swipeLayout) { }
            @Override
            public void onUpdate(SwipeLayout swipeLayout, int i, int i2) { }
            @Override
            public void onHandRelease(SwipeLayout swipeLayout, float v, float v2) { }
        }

        private final LotSwipeListener swipeListener = new LotSwipeListener();

        private class SetElements implements Runnable {
            @Override
            public void run() {
                // Replaces the whole list rather than merging, and must run on the UI thread
                // because the ListView reads elements during layout.
                elements = newElements;
                notifyDataSetChanged();
            }

            private SetElements(List<LotClient> newElements) {
                this.newElements = newElements;
            }

            private final List<LotClient> newElements;
        }
    }
}
