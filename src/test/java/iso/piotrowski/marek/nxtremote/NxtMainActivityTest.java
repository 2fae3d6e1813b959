/*
 * Starts NxtMainActivity without the Bluetooth fixture and checks the screen it builds. There must
 * be a support action bar whose toolbar menu holds the About item. There must be a two-page
 * ViewPager titled Connection and Control, with views from both pages present. Choosing About must
 * launch AboutActivity, which is then started from that same intent so its title can be read.
 */
package iso.piotrowski.marek.nxtremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 1 and 2: the start and the About screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NxtMainActivityTest {

    @Test
    public void startShowsBothPagesAndTheMenu() {
        NxtMainActivity activity = Robolectric.setupActivity(NxtMainActivity.class);
        assertNotNull(activity.getSupportActionBar());
        PagerAdapter adapter = ((ViewPager) activity.findViewById(R.id.pager_container)).getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("Connection", adapter.getPageTitle(0));
        assertEquals("Control", adapter.getPageTitle(1));
        // Views from both pages are found right after start, so the pager has created both pages
        // by then.
        assertNotNull(activity.findViewById(R.id.bluetooth_devices_list));
        assertNotNull(activity.findViewById(R.id.up_arrow));
        // Looked up by appcompat's own action_bar id, because the support action bar's menu lives
        // on that toolbar.
        Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertNotNull(bar.getMenu().findItem(R.id.action_about));
    }

    @Test
    public void aboutItemOpensAboutActivity() {
        NxtMainActivity activity = Robolectric.setupActivity(NxtMainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the captured intent, so the screen opens exactly as the menu item launched
        // it.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // The content frame's first child is the layout's root, and the root's first child must
        // show the app's name.
        ViewGroup screen = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("NXT Remote", ((TextView) screen.getChildAt(0)).getText().toString());
    }
}
