/*
 * Checks under Robolectric that the checked-in activity.R and the generated R give battery_0 the
 * same drawable id. It also checks that this id resolves in the running app's resources to the
 * entry name battery_0 and to a drawable that can be loaded.
 */
package in.net.telneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The linked resources keep the ids of the checked-in activity.R, which the code uses beside the generated R.
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void linkedIdsAreThoseOfTheCheckedInR() {
        assertEquals(in.net.telneren.activity.R.drawable.battery_0, R.drawable.battery_0);
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("battery_0", app.getResources().getResourceEntryName(in.net.telneren.activity.R.drawable.battery_0));
        assertNotNull(app.getDrawable(in.net.telneren.activity.R.drawable.battery_0));
    }
}
