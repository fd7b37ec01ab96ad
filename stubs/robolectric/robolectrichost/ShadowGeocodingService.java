// Stand-in for the geocoding service behind android.location.Geocoder, which Robolectric, the host
// here, doesn't reach: it knows two places in Seattle, found by address or by their coordinates,
// and answers null where none matches, as the service may.
// Registered in src/test/resources/robolectric.properties.
package robolectrichost;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowGeocodingService {

	public static final Address HARBOUR = place("1 Harbour Street", 47.5, -122.25), NEEDLE = place("Space Needle", 47.625, -122.375);

	private static Address place(String street, double latitude, double longitude) {
		Address place = new Address(Locale.US);
		place.setAddressLine(0, street);
		place.setAddressLine(1, "Seattle");
		place.setLatitude(latitude);
		place.setLongitude(longitude);
		return place;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		return find(place -> place.getLatitude() == latitude && place.getLongitude() == longitude);
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults) {
		return find(place -> place.getAddressLine(0).equalsIgnoreCase(name));
	}

	private static List<Address> find(Predicate<Address> matches) {
		List<Address> found = new ArrayList<Address>();
		for (Address place : new Address[] { HARBOUR, NEEDLE })
			if (matches.test(place))
				found.add(place);
		return found.isEmpty() ? null : found;
	}

	/** The device's last known position: the harbour. */
	public static void atHarbour() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(HARBOUR.getLatitude());
		here.setLongitude(HARBOUR.getLongitude());
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}
}
