// Replacement of RxPermissions' class com.tbruyelle.rxpermissions2.RxPermissions: runtime permission requests as an Observable<Boolean>.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

/**
 * request(...) emits once: true when every permission is granted, false otherwise, then completes.
 * Permissions already granted answer at once; the others are asked through a headless support
 * Fragment, which receives onRequestPermissionsResult from the activity. Subscribe on the main thread.
 */
public class RxPermissions {

    static final String TAG = "RxPermissions";

    private final FragmentActivity activity;

    public RxPermissions(@NonNull FragmentActivity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) {
                final List<String> missing = new ArrayList<>();
                for (String p : permissions) {
                    if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(p);
                    }
                }
                if (missing.isEmpty()) {
                    emitter.onNext(true);
                    emitter.onComplete();
                    return;
                }
                final PermissionsFragment fragment = fragment();
                final int code = fragment.ask(missing.toArray(new String[0]), emitter);
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        fragment.forget(code);
                    }
                });
            }
        });
    }

    private PermissionsFragment fragment() {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment found = fm.findFragmentByTag(TAG);
        if (found instanceof PermissionsFragment) {
            return (PermissionsFragment) found;
        }
        PermissionsFragment fragment = new PermissionsFragment();
        try {
            fm.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        } catch (IllegalStateException busy) {
            // The manager is running another transaction: add it later; the request waits in the fragment.
            fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
        return fragment;
    }

    /** Headless fragment that asks for permissions and hands each answer to the waiting emitter. */
    public static class PermissionsFragment extends Fragment {
        private final SparseArray<ObservableEmitter<Boolean>> waiting = new SparseArray<>();
        private final SparseArray<String[]> notAskedYet = new SparseArray<>();
        private int nextCode = 1;

        public PermissionsFragment() {
        }

        int ask(String[] permissions, ObservableEmitter<Boolean> emitter) {
            int code = nextCode;
            nextCode = nextCode % 0xff + 1; // fragment request codes must fit in 16 bits
            waiting.put(code, emitter);
            if (isAdded()) {
                requestPermissions(permissions, code);
            } else {
                notAskedYet.put(code, permissions);
            }
            return code;
        }

        void forget(int code) {
            waiting.remove(code);
            notAskedYet.remove(code);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            for (int i = 0; i < notAskedYet.size(); i++) {
                requestPermissions(notAskedYet.valueAt(i), notAskedYet.keyAt(i));
            }
            notAskedYet.clear();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            ObservableEmitter<Boolean> emitter = waiting.get(requestCode);
            if (emitter == null) {
                return;
            }
            waiting.remove(requestCode);
            // An empty answer means the request was interrupted: nothing was granted.
            boolean all = grantResults.length > 0;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    all = false;
                }
            }
            emitter.onNext(all);
            emitter.onComplete();
        }
    }
}
