/*
 * Pairs a lot's local id and its list's local id with a protobuf Model.Lot, so the lot can be
 * passed between Android components as a Parcelable. writeToParcel writes the two ids, then the
 * serialized lot's byte length and bytes; the private Parcel constructor reads them back in
 * exactly that order, so the two must change together. The ids are final, and newServerLot gives a
 * new object with the same ids and another lot, leaving the original's lot untouched.
 */
package info.memoryleaks.app.server.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.protobuf.InvalidProtocolBufferException;

import info.memoryleaks.Model;
import info.memoryleaks.app.Logger;

/**
 * Structure for convenient work with lot object.
 * Lot object exist both on server and locally,
 * localId identifies lot object locally, listLocalId
 * contains local lotlist id
 */
public class LotClient implements Parcelable {

	private static final String TAG = LotClient.class.getName();

	public final long localId;
	public final long listLocalId;
	public Model.Lot serverLot;

	public LotClient(long localId, long listLocalId) {
		// Starts with an empty lot rather than null, so toString and writeToParcel can serialize
		// it right away.
		serverLot = Model.Lot.newBuilder().build();
		this.localId = localId;
		this.listLocalId = listLocalId;
	}

	public LotClient(long localId, long listLocalId, Model.Lot lot) {
		this.localId = localId;
		this.listLocalId = listLocalId;
		this.serverLot = lot;
	}

	public LotClient newServerLot(Model.Lot serverLot){
		return new LotClient(localId, listLocalId, serverLot);
	}

	@Override
	public String toString() {
		return String.format(
				"[ localId:%d listLocalId:%d serverLot[%s] ]",
				localId,
				listLocalId,
				serverLot.toString().replace("\n", ", "));
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(localId);
		out.writeLong(listLocalId);
		byte[] array = serverLot.toByteArray();
		// The length goes first so the reader can allocate a byte array of exactly that size
		// before readByteArray fills it.
		out.writeInt(array.length);
		out.writeByteArray(array);
	}

	public static final Parcelable.Creator<LotClient> CREATOR
			= new Parcelable.Creator<LotClient>() {
		public LotClient createFromParcel(Parcel in) {
			return new LotClient(in);
		}

		public LotClient[] newArray(int size) {
			return new LotClient[size];
		}
	};

	private LotClient(Parcel in) {
		localId = in.readLong();
		listLocalId = in.readLong();
		int arrayLength = in.readInt();
		byte[] array = new byte[arrayLength];
		in.readByteArray(array);
		try {
			serverLot = Model.Lot.parseFrom(array);
		} catch (InvalidProtocolBufferException e) {
			Logger.logException(TAG, e);
		}
	}
}
