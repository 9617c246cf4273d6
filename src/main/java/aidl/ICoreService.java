package aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The interface of the core service as a bound screen sees it. The service lives in this
 * process, so the binder it returns is the Stub itself.
 */
public interface ICoreService extends IInterface {
    String DESCRIPTOR = "aidl.ICoreService";

    /** Whether the service is logged in to the server. */
    boolean isConnected();

    /** The binder side of the core service. */
    abstract class Stub extends Binder implements ICoreService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind binder, or null when binder is null or not this interface. */
        public static ICoreService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ICoreService ? (ICoreService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
