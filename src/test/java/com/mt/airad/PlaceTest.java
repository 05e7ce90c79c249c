/*
 * Checks how the place is found and reported. With a GPS fix, the place and the coordinates are
 * posted, and a following ad request carries both. With only a GSM cell, the cell ID is sent and
 * the coordinates are still posted. LocationFetcher's reverseGeocode and isLocationUnchanged are
 * checked on their own.
 */
package com.mt.airad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Job 6: place reporting. */
@RunWith(RobolectricTestRunner.class)
public class PlaceTest extends WithStandIn {
    @Test
    public void aGpsFixIsPostedGeocodedAndCarriedByTheNextAdRequest() throws Exception {
        final LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The provider and its fix are set before registration and before the AirAD is built.
        shadowOf(locations).simulateLocation(at(39.91, 116.40));
        AirAD.setGlobalParameter("100200300", false);
        final AirAD airAD = Device.airAD(Device.host().get(), heard);
        // Only the place post is awaited; the coordinates post is asserted straight after, so it
        // must have been answered by then.
        Device.until("place posted", () -> standIn.answered("POST place {\"P\":\"Beijing\",\"C\":\"Beijing\",\"A\":\"Dongcheng\"}"));
        // Coordinates go as text, with 116.40 sent as "116.4".
        assertTrue(standIn.answered("POST coordinates {\"LO\":\"116.4\",\"LA\":\"39.91\"}"));
        // fetchAd is called directly, apart from the banner's own requests, and its request
        // carries the coordinates and the place together.
        new AdRequestBuilder(airAD).fetchAd();
        assertTrue(standIn.answered("POST ad request {\"LO\":\"116.4\",\"LA\":\"39.91\",\"P\":\"Beijing\",\"C\":\"Beijing\",\"A\":\"Dongcheng\"}"));
    }

    @Test
    public void withoutAFixTheCellTowerGivesThePlace() throws Exception {
        final TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        final GsmCellLocation cell = new GsmCellLocation();
        // Location area code 17 and cell ID 4321; the cell ID is what the cell request is checked
        // to carry.
        cell.setLacAndCid(17, 4321);
        shadowOf(phone).setSimOperator("46000");
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(phone).setCellLocation(cell);
        AirAD.setGlobalParameter("100200300", false);
        Device.airAD(Device.host().get(), heard);
        // No GPS fix is set here, so these coordinates, the same as in the GPS test, follow from
        // the cell request.
        Device.until("coordinates posted", () -> standIn.answered("POST coordinates {\"LO\":\"116.4\",\"LA\":\"39.91\"}"));
        assertTrue(standIn.answered("POST cell 4321 -> 200"));
    }

    @Test
    public void outsideChinaTheCountryIsThePlace() {
        final LocationFetcher fetcher = new LocationFetcher(new AirAD(Device.host().get()));
        // Outside China only the country is given; the other two entries are "0".
        assertArrayEquals(new String[] { "Japan", "0", "0" }, fetcher.reverseGeocode(at(35.6, 139.7)));
    }

    @Test
    public void aMoveUnderHalfADegreeCountsAsUnchanged() {
        final LocationFetcher fetcher = new LocationFetcher(new AirAD(Device.host().get()));
        // Each point is measured against this first one. At 40.2, 116.7 the differences are 0.29
        // and 0.3 degrees, under half, so it is unchanged. At 117.0 the longitude is 0.6 degrees
        // off, so it counts as changed, even though it lies within half a degree of the second
        // point.
        assertFalse(fetcher.isLocationUnchanged(at(39.91, 116.40)));
        assertTrue(fetcher.isLocationUnchanged(at(40.2, 116.7)));
        assertFalse(fetcher.isLocationUnchanged(at(39.91, 117.0)));
    }

    /**
     * A GPS location at the given coordinates, stamped with the current time.
     */
    private static Location at(final double latitude, final double longitude) {
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
