package com.alrirel.pos;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import android.app.ProgressDialog;

import androidx.test.espresso.idling.CountingIdlingResource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Iterator;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.slf4j.LoggerFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.callback.BackendApi;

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
        // and as ApplicationEx.onCreate then does: every file appender to app.log in the external files directory
        File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "app.log");
        for (ch.qos.logback.classic.Logger logger : context.getLoggerList()) {
            for (Iterator<Appender<ILoggingEvent>> it = logger.iteratorForAppenders(); it.hasNext(); ) {
                Appender<ILoggingEvent> appender = it.next();
                if (appender instanceof FileAppender) {
                    ((FileAppender<ILoggingEvent>) appender).setFile(log.getAbsolutePath());
                    appender.start();
                }
            }
        }
    }

    // After, not Before: Robolectric makes the Application (which registers its Firebase listeners) first.
    @After
    public void resetFirebase() throws Exception {
        // Let the app's print jobs end first: a job reports on the main looper seconds after the printer has the data
        // (its progress dialog is up till then), and a report coming in the next test would show over that test's screen.
        Pos.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        // Let the app's requests answer first: BackendApi counts the requests in flight in a static (its pings wait
        // for them), and an answer the looper never runs would leave it counting on into the next tests.
        Field inFlight = BackendApi.class.getDeclaredField("idlingResource");
        inFlight.setAccessible(true);
        Pos.waitFor(((CountingIdlingResource) inFlight.get(null))::isIdleNow);
        FirebaseFirestore.resetForTests();
        FirebaseDatabase.resetForTests();
        FirebaseStorage.resetForTests();
        FirebaseAuth.resetForTests();
    }
}
