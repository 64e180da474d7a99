/*
 * Pairs a lotlist's local id with a protobuf Model.LotList and passes both through Android
 * Parcels. writeToParcel writes the id, then the list's serialized length and bytes, and the
 * private Parcel constructor reads them back in the same order, so the two must stay in step.
 */
package info.memoryleaks.app.server.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.protobuf.InvalidProtocolBufferException;

import info.memoryleaks.Model;
import info.memoryleaks.app.Logger;

/**
 * Structure for convenient work with lotlist object.
 * Lotlist object exist both on server and locally,
 * localId identifies lotlist locally.
 */
public class LotlistClient implements Parcelable {

	private static final String TAG = LotlistClient.class.getName();

	public final long localId;
	public Model.LotList serverLotList;

	public LotlistClient(long localId){
		// An empty list instead of null lets writeToParcel serialize a freshly created lotlist.
		serverLotList = Model.LotList.newBuilder().build();
		this.localId = localId;
	}

	public LotlistClient(long localId, Model.LotList serverLotList){
		this.localId = localId;
		this.serverLotList = serverLotList;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(localId);
		byte[] array = serverLotList.toByteArray();
		// The length precedes the bytes so the reader can size its array before calling
		// readByteArray.
		out.writeInt(array.length);
		out.writeByteArray(array);
	}

	public static final Parcelable.Creator<LotlistClient> CREATOR
			= new Parcelable.Creator<LotlistClient>() {
		public LotlistClient createFromParcel(Parcel in) {
			return new LotlistClient(in);
		}

		public LotlistClient[] newArray(int size) {
			return new LotlistClient[size];
		}
	};

	private LotlistClient(Parcel in) {
		localId = in.readLong();
		int arrayLength = in.readInt();
		byte[] array = new byte[arrayLength];
		in.readByteArray(array);
		try {
			serverLotList = Model.LotList.parseFrom(array);
		} catch (InvalidProtocolBufferException e) {
			Logger.logException(TAG, e);
		}
	}
}
