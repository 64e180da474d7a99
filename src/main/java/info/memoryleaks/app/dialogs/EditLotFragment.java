/*
 * Builds an AlertDialog whose three edit fields are filled from a LotClient. The Save button turns
 * the edited fields into a new Model.Lot. Saving starts from a copy of the existing lot, so fields
 * the dialog does not show are kept. The lot is carried through recreation as a Parcelable in the
 * instance state.
 */
package info.memoryleaks.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import info.memoryleaks.Model;
import info.memoryleaks.app.R;
import info.memoryleaks.app.fragments.LotListFragment;
import info.memoryleaks.app.server.types.LotClient;

/**
 * Dialog for editing one lot's text, count and measure. Save hands a rebuilt LotClient to the
 * ILotSaver. setLotSaver must be called before showing, because saving does not check for null;
 * a dialog recreated by the fragment manager takes its target fragment as the saver.
 */
public class EditLotFragment extends DialogFragment {
    /**
     * Bundle key for the lot. It is derived from the class name so it cannot clash with keys used
     * by the base class.
     */
    private static final String SAVED_LOT = EditLotFragment.class.getName() + ".lot";

    public interface ILotSaver {
        void saveLot(LotClient lot);
    }

    /**
     * Must be called before the dialog is shown. If the lot is null, onCreateDialog substitutes a
     * blank lot.
     */
    public void setLot(LotClient lot) {
        this.lot = lot;
    }

    public void setLotSaver(ILotSaver lotSaver) {
        this.lotSaver = lotSaver;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent, because the AlertDialog supplies the container through
        // setView.
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_lot, null);
        textView = (EditText)v.findViewById(R.id.fragment_edit_lot_editor_text);
        countView = (EditText)v.findViewById(R.id.fragment_edit_lot_editor_count);
        measureView = (EditText)v.findViewById(R.id.fragment_edit_lot_editor_measure);
        // After recreation the fields set through setLot and setLotSaver are gone. The lot comes
        // back from the bundle, and the saver is whatever fragment was registered as the target,
        // which must implement ILotSaver or the cast fails.
        if (savedInstanceState != null) {
            lot = savedInstanceState.getParcelable(SAVED_LOT);
            lotSaver = (ILotSaver) getTargetFragment();
        }
        if (lot == null) {
            // With no lot given, both the lot id and the list id use DEFAULT_LOCAL_ID.
            lot = new LotClient(LotListFragment.DEFAULT_LOCAL_ID, LotListFragment.DEFAULT_LOCAL_ID);
        }

        textView.setText(lot.serverLot.getText());
        // A zero count is shown as an empty field rather than "0.0". Save turns an empty field
        // back into 0, so the value survives unchanged.
        if (lot.serverLot.getCount() != 0.0f) {
            countView.setText(String.valueOf(lot.serverLot.getCount()));
        } else {
            countView.setText("");
        }
        measureView.setText(lot.serverLot.getMeasure());

        Dialog result = new AlertDialog.Builder(getActivity())
                .setView(v)
                .setTitle(getActivity().getString(R.string.edit_lot_title))
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // newBuilder copies every field of the current lot, so values the dialog
                        // does not edit, such as the in-cart flag, pass through unchanged.
                        Model.Lot.Builder builder = Model.Lot.newBuilder(lot.serverLot);
                        builder.setText(textView.getText().toString());
                        try {
                            // For example, "2.5" becomes 2.5f, while "" or "abc" throws and is
                            // stored as 0.0f.
                            builder.setCount(Float.parseFloat(countView.getText().toString()));
                        } catch (NumberFormatException e) {
                            builder.setCount(0.0f);
                        }
                        builder.setMeasure(measureView.getText().toString());

                        // Both local ids are copied from the old lot, so the saver receives a new
                        // object that still refers to the same lot and list.
                        lot = new LotClient(lot.localId, lot.listLocalId, builder.build());

                        lotSaver.saveLot(lot);
                    }
                })
                .create();

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current lot, which is the rebuilt one if Save has already run.
        outState.putParcelable(SAVED_LOT, lot);
    }

    private LotClient lot = null;
    private EditText textView = null;
    private EditText countView = null;
    private EditText measureView = null;
    private ILotSaver lotSaver = null;
}
