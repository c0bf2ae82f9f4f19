package it.selvitro.core.maps

import android.content.Context
import android.location.Geocoder
import android.net.Uri
import com.google.android.gms.maps.model.LatLng
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * L'indirizzo (altrimenti l'etichetta) come coordinata, con il [Geocoder] di Android;
 * null quando nessuno dei due trova un risultato.
 */
suspend fun resolveCoordinate(context: Context, address: String?, label: String?): LatLng? =
    withContext(Dispatchers.IO) {
        val geocoder = Geocoder(context)
        listOfNotNull(address, label).filter { it.isNotBlank() }.firstNotNullOfOrNull { query ->
            // Without a geocoding backend or network the Geocoder throws IOException: same as not found.
            val found = try {
                @Suppress("DEPRECATION")
                geocoder.getFromLocationName(query, 1)
            } catch (_: IOException) {
                null
            }
            found?.firstOrNull()?.let { LatLng(it.latitude, it.longitude) }
        }
    }

/** Testo da cercare in Maps: l'indirizzo, altrimenti l'etichetta; null se mancano entrambi. */
fun mapsSearchQuery(address: String?, label: String?): String? =
    address?.trim()?.takeIf { it.isNotEmpty() } ?: label?.trim()?.takeIf { it.isNotEmpty() }

/** Navigazione di Google Maps verso un testo libero. */
fun textNavigationUriString(query: String): String = "google.navigation:q=${Uri.encode(query)}"

/** Ricerca generica `geo:` di un testo libero, per qualsiasi app di mappe. */
fun textSearchUriString(query: String): String = "geo:0,0?q=${Uri.encode(query)}"
