/*
 * Stand-in for the device's geocoding backend under Robolectric (there is none; Robolectric's own
 * ShadowGeocoder keeps its answers per Geocoder instance and only for the listener call, so the
 * app's own Geocoder can't be seeded). A Robolectric shadow of android.location.Geocoder answering
 * getFromLocationName from places that tests and the start seed with [ShadowSeededGeocoder.seed];
 * an unseeded name finds nothing. Listed in robolectric.properties (shadows=...).
 */
package it.selvitro.stubs

import android.location.Address
import android.location.Geocoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(Geocoder::class)
class ShadowSeededGeocoder {
    @Implementation
    protected fun getFromLocationName(locationName: String, maxResults: Int): List<Address> =
        listOfNotNull(places[key(locationName)]).take(maxResults)

    companion object {
        private val places = ConcurrentHashMap<String, Address>()

        private fun key(name: String) = name.trim().lowercase(Locale.ROOT)

        /** [name] (address or place label, case-insensitive) resolves to [lat], [lng]. */
        @JvmStatic
        fun seed(name: String, lat: Double, lng: Double) {
            places[key(name)] = Address(Locale.ITALY).apply {
                latitude = lat
                longitude = lng
                setAddressLine(0, name)
            }
        }

        @JvmStatic
        @Resetter
        fun reset() = places.clear()
    }
}
