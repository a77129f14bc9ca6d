package com.alrirel.pos;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.slf4j.LoggerFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Base of the tests that run the app: Robolectric with native graphics; the Firebase stand-ins start empty. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    /**
     * Logging as on a device: logback-android configures itself when ApplicationEx's class loads, which under
     * Robolectric comes before there is an application to read its assets and folders from; so once more here.
     */
    @Before
    public void configureLogging() throws Exception {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        context.reset();
        new ContextInitializer(context).autoConfig();
    }

    // After, not Before: Robolectric makes the Application (which registers its Firebase listeners) first.
    @After
    public void resetFirebase() {
        FirebaseFirestore.resetForTests();
        FirebaseDatabase.resetForTests();
        FirebaseStorage.resetForTests();
        FirebaseAuth.resetForTests();
    }
}
