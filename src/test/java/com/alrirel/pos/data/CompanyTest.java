/*
 * Builds Company objects from JSON with a chosen plan and trial window, then checks the free-trial
 * rule and a Parcel round trip. Both tests go through the same JSON helper, so a renamed key in
 * Company.fromJson breaks them together.
 */
package com.alrirel.pos.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompanyTest {
    private static Company company(String plan, long start, long end) throws Exception {
        return Company.fromJson(new JSONObject().put("clientId", "c1").put("companyName", "Acme")
                .put("featureSubscription", new JSONObject().put("name", plan).put("displayName", plan))
                .put("freeTrialStart", start).put("freeTrialEnd", end));
    }

    @Test
    public void freeTrialOnlyForTheFreePlanInsideItsBounds() throws Exception {
        // One clock reading anchors all three cases: a window from 1 s ago to 60 s ahead contains
        // now, one that ended 1 s ago does not, and a plan other than "free" fails even inside its
        // window.
        long now = System.currentTimeMillis();
        assertTrue(company("free", now - 1000, now + 60000).isInFreeTrial());
        assertFalse(company("free", now - 60000, now - 1000).isInFreeTrial());
        assertFalse(company("basic", now - 1000, now + 60000).isInFreeTrial());
    }

    @Test
    public void parcelRoundTripKeepsTheCompany() throws Exception {
        Parcel parcel = Parcel.obtain();
        company("free", 1, 2).writeToParcel(parcel, 0);
        // The write leaves the position at the end of the data, so it must be rewound to 0 before
        // CREATOR reads the fields back.
        parcel.setDataPosition(0);
        Company copy = Company.CREATOR.createFromParcel(parcel);
        assertEquals("Acme", copy.mCompanyName);
        assertEquals(2, copy.freeTrialEnd);
    }
}
