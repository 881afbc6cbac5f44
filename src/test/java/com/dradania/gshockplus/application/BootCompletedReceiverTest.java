/*
 * Checks that a boot-completed broadcast makes the app start GattClientService.
 */
package com.dradania.gshockplus.application;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dradania.gshockplus.ble.client.GattClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {

    @Test
    public void bootStartsTheHub() {
        Application app = RuntimeEnvironment.getApplication();
        // Drains the services that app start-up already queued, so the next started service can
        // only come from the broadcast.
        while (shadowOf(app).getNextStartedService() != null) {
            // the services the app's start started
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the main looper so that the receiver handles the broadcast before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GattClientService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
