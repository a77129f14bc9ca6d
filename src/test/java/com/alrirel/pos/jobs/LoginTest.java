package com.alrirel.pos.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.Pos;
import com.alrirel.pos.ui.MainActivity;

import org.junit.Test;

public class LoginTest extends AppTest {
    @Test
    public void ownerLogsInAndLandsOnTheSaleScreen() {
        Pos.company("acme", "Restaurant");
        Activity main = Pos.login("acme", "Owner");
        Pos.show(main, "main");
        assertEquals(MainActivity.class, main.getClass());
    }
}
