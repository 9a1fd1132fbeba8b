/*
 * Shows and removes dialog fragments for an Activity. setDialogFragmentKeys looks up title and
 * body text through MessageManager and stores them in the fragment's arguments under "title" and
 * "message", the keys the dialog fragments here read. It then lets an optional listener see the
 * fragment and bundle, and adds the fragment by tag. A tag already in the FragmentManager is
 * skipped. Tags ending in "Once" are kept in a static list, so each is shown at most once while
 * the process lives. hideFragment queues the removal through ThreadPoolManager's Dialog pool.
 */
package jp.pelleria.support;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import java.util.ArrayList;

public class DialogManager {
    public static final String SHOW_ONCE_SUFFIX = "Once";
    static final String TITLE = "title";
    static final String MESSAGE = "message";

    private static volatile ArrayList<String> showedOnceFragmentList = new ArrayList<>();

    public static void hideFragment(final Activity activity, final Fragment fragment) {
        ThreadPoolManager.getInstance().add(ThreadPoolManager.PoolKey.Dialog, () -> {
            // commitAllowingStateLoss lets the removal go through even after the Activity has
            // saved its state.
            activity.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }, null);
    }

    /**
     * titleとbodyでセット
     */
    public static void setDialogFragmentBase(Activity activity,
                                             Fragment fragment,
                                             String key,
                                             String tag,
                                             OnShowFragmentListener listener) {
        setDialogFragmentKeys(activity, fragment, key + ".title", key + ".body", tag, listener);
    }

    public static void setDialogFragmentKeys(Activity activity,
                                             Fragment fragment,
                                             String titleKey,
                                             String bodyKey,
                                             String tag,
                                             OnShowFragmentListener listener) {

        final String title = new MessageManager(activity).get(titleKey);
        final String message = new MessageManager(activity).get(bodyKey);

        if (tag.endsWith(SHOW_ONCE_SUFFIX)) {
            if (showedOnceFragmentList.contains(tag)) {
                return;
            }

            // The tag is recorded before the FragmentManager check below, so a once-tag that is
            // skipped because that tag already exists still counts as shown.
            showedOnceFragmentList.add(tag);
        }

        FragmentManager fragmentManager = activity.getFragmentManager();

        if (fragmentManager.findFragmentByTag(tag) != null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString(TITLE, title);
        bundle.putString(MESSAGE, message);

        fragment.setArguments(bundle);
        if (listener != null) {
            listener.onShowFragment(fragment, bundle);
        }

        fragmentManager.beginTransaction()
                .add(fragment, tag).show(fragment)
                .commitAllowingStateLoss();
    }

    public interface OnShowFragmentListener {
        void onShowFragment(Fragment fragment, Bundle bundle);
    }
}
