/*
 * Wraps FragmentManager transactions: exec opens a transaction, lets a TransactionAction fill it
 * and commits it. startFrame builds a fragment from its class and adds it over a container on the
 * back stack, and stopFrame removes a given fragment.
 */
package ak.im.ui.activity.lock;

import app.im.R;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class FragmentNavigator {
    private FragmentManager fragmentManager;

    public FragmentNavigator(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void exec(TransactionAction action) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        action.work(transaction);
        transaction.commit();
    }

    public void startFrame(final int fragmentViewId, final Class<? extends Fragment> fragmentClass, final String tag, final Bundle args) {
        exec(new TransactionAction() {
            @Override
            public void work(FragmentTransaction transaction) {
                Fragment fragment;
                try {
                    // The class needs a public no-argument constructor; if it cannot be built, the
                    // exceptions are printed and an empty transaction is still committed.
                    fragment = fragmentClass.newInstance();
                    if (args != null)
                        fragment.setArguments(args);
                    transaction.setCustomAnimations(R.anim.right_enter_anim, R.anim.right_exit_anim);
                    transaction.add(fragmentViewId, fragment, tag);
                    // Stored on the back stack under the same tag, so a back press pops the
                    // fragment again.
                    transaction.addToBackStack(tag);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void stopFrame(final Fragment fragment) {
        exec(new TransactionAction() {
            @Override
            public void work(FragmentTransaction transaction) {
                transaction.remove(fragment);
            }
        });
    }

    interface TransactionAction {
        void work(FragmentTransaction transaction);
    }
}
