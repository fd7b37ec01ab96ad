// Stand-in for the part of TabHost that Robolectric, the host here, leaves out: it keeps a
// TabActivity's tabs in ShadowTabHost but leaves clearAllTabs to the real TabHost, which fails on
// the shadow's tab host; this clears the kept tabs instead.
// Registered in src/test/resources/robolectric.properties.
package robolectrichost;

import android.widget.TabHost;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

@Implements(TabHost.class)
public class ShadowClearableTabHost extends ShadowTabHost {

	@Implementation
	protected void clearAllTabs() {
		ReflectionHelpers.<List<?>>getField(this, "tabSpecs").clear();
	}
}
