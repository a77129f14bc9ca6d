// Stand-in for Firebase Authentication. A custom token signs in as the user it names: the backend
// stand-in issues the uid itself ("<clientId>/<device or user>") as the token. The sign-in lasts for
// the process. Listeners are told on the main looper when they are added and on every change.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /** Test hook: signs out and drops every listener. */
    public static synchronized void resetForTests() {
        instance = null;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.add(listener);
        notify(listener);
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        if (TextUtils.isEmpty(token)) return Tasks.forException(new IllegalArgumentException("Custom token is empty"));
        currentUser = new FirebaseUser(token, new FirebaseUserMetadata(System.currentTimeMillis()));
        for (AuthStateListener listener : listeners) notify(listener);
        return Tasks.forResult(new AuthResult() { });
    }

    public void signOut() {
        if (currentUser == null) return;
        currentUser = null;
        for (AuthStateListener listener : listeners) notify(listener);
    }

    private void notify(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAuthStateChanged(this));
    }
}
