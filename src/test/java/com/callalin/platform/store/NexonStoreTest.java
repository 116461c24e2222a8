/*
 * Checks where NexonStore takes its client id from: the manifest meta-data by default, or a value
 * given to setClientId before initialize. When the meta-data holds an Integer instead, initialize
 * throws and the store stays uninitialized. Because the store and client id are static, tearDown
 * disposes and clears them after each test.
 */
package com.callalin.platform.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NexonStoreTest {

    @After
    public void tearDown() {
        NexonStore.dispose();
        NexonStore.setClientId(null);
    }

    @Test
    public void clientIdFromTheManifestOrTheSetter() {
        Context context = RuntimeEnvironment.getApplication();
        final List<NexonStore.Error> answers = new ArrayList<NexonStore.Error>();
        NexonStore.InitializeCallback callback = new NexonStore.InitializeCallback() {
            @Override
            public void onInitialized(NexonStore.Error error) {
                answers.add(error);
            }
        };
        NexonStore.initialize(context, callback);
        String ticket = NexonStore.getTicket();
        assertEquals("legoquestandcollect", NexonStore.getClientId());
        NexonStore.initialize(context, callback);
        // A second initialize while already initialized keeps the same ticket.
        assertEquals(ticket, NexonStore.getTicket());
        assertEquals(2, answers.size());
        // Both calls answer the callback, and the repeated call answers with a null error.
        assertNull(answers.get(1));

        NexonStore.dispose();
        // The store is disposed before each reconfiguration, so the next initialize starts over
        // and picks up the new client id.
        NexonStore.setClientId("own");
        NexonStore.initialize(context, callback);
        assertEquals("own", NexonStore.getClientId());

        NexonStore.dispose();
        NexonStore.setClientId(null);
        Bundle metaData = new Bundle();
        // The value is put as an int, not a string, which initialize refuses.
        metaData.putInt("com.callalin.platform.store.NexonStoreClientId", 1234);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
        try {
            NexonStore.initialize(context, callback);
            fail("an Integer client id is refused");
        } catch (NexonStoreException e) {
            // The refused id leaves isInitialized false.
            assertEquals(false, NexonStore.isInitialized());
        }
    }
}
