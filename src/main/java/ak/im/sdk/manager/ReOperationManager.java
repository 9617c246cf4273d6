package ak.im.sdk.manager;

import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Operations that failed while offline and are run again once the account is online.
 */
public class ReOperationManager {
    private static final ReOperationManager INSTANCE = new ReOperationManager();
    private final List<Runnable> operations = new ArrayList<>();

    public static ReOperationManager getIntance() {
        return INSTANCE;
    }

    public synchronized void addToReOperationList(Runnable operation) {
        if (operation != null) operations.add(operation);
    }

    /** Runs the kept operations on the send worker, in the order they were added, and forgets them. */
    public void startReOperationList() {
        List<Runnable> list;
        synchronized (this) {
            list = new ArrayList<>(operations);
            operations.clear();
        }
        Log.i("ReOperationManager", "re-operations:" + list.size());
        for (Runnable r : list) {
            MessageManager.addHandlerIntoSender(() -> {
                try {
                    r.run();
                } catch (RuntimeException e) {
                    GardeRexUtils.logException(e);
                }
            });
        }
    }
}
