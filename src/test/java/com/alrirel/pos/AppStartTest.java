package com.alrirel.pos;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.alrirel.pos.ui.LoginActivity;

import org.junit.Test;

/** The start (README): the backend stand-in, then the launcher; prints the screen's texts and saves target/start.png. */
public class AppStartTest extends AppTest {
    @Test
    public void launcherLeadsToTheLoginScreen() {
        Activity screen = Pos.start();
        assertEquals(LoginActivity.class, screen.getClass());
        Pos.show(screen, "start");
    }
}
