/*
 * Hosts a two-page swipe view with a connection page and a control page, and handles activity
 * results by either closing the task or loading paired devices. The pager adapter creates the
 * pages and records the connection page in bluetoothConnectionFragment, which onActivityResult
 * later calls. The options menu adds one item that opens the about screen.
 */
package iso.piotrowski.marek.nxtremote;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

public class NxtMainActivity extends AppCompatActivity {
    private PagerNxtAdapter pagerNxtAdapter;
    /**
     * Set only by PagerNxtAdapter.instantiateItem for page 0, and null until the pager has built
     * that page.
     */
    private BluetoothConnectionFragment bluetoothConnectionFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nxt_main);

        pagerNxtAdapter = new PagerNxtAdapter (getSupportFragmentManager());
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager_container);
        viewPager.setAdapter(pagerNxtAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, for any request code, is treated as Bluetooth being
        // unavailable.
        if (resultCode != RESULT_OK){
            Toast toast = Toast.makeText(NxtMainActivity.this, R.string.bt_not_available, Toast.LENGTH_LONG);
            toast.show();
            Handler handler = new Handler();
            final Activity activity = this;
            // Closes the task 4000 ms after the toast is shown. Below Lollipop the runnable does
            // nothing, because finishAndRemoveTask exists only from that API level.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        activity.finishAndRemoveTask();
                    }
                }
            }, 4000);
        } else {
            Handler handler = new Handler();
            // Waits 1000 ms, then asks the stored page-0 fragment for paired devices, passing this
            // activity.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bluetoothConnectionFragment.pairedDeviceBT(NxtMainActivity.this);
                }
            }, 1000);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = false;
        if (item.getItemId() == R.id.action_about) {
            Intent aboutActivityIntent = new Intent(this, AboutActivity.class);
            startActivity(aboutActivityIntent);
            selected = true;
        }

        // Only the about item is consumed here; every other item goes to the superclass.
        return selected ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.nxt_remote_menu, menu);
        return true;
    }

    private class PagerNxtAdapter extends FragmentPagerAdapter {
        PagerNxtAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 return null; getCount keeps the pager from asking for
            // them.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new BluetoothConnectionFragment();
                    break;
                case 1:
                    fragment = new ControlNxtFragment();
                    break;
            }
            return fragment;
        }

        // Keeps the page-0 fragment that the pager shows, so onActivityResult can ask it for
        // paired devices.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment the FragmentManager already holds instead of a
            // new one from getItem, so the reference is taken here and not in getItem.
            Object fragment = super.instantiateItem(container, position);
            if (position == 0) {
                bluetoothConnectionFragment = (BluetoothConnectionFragment) fragment;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence titleChars = "";
            switch (position) {
                case 0:
                    titleChars = "Connection";
                    break;
                case 1:
                    titleChars = "Control";
                    break;
            }
            return titleChars;
        }

        @Override
        public int getCount() {
            // Must match the cases handled in getItem and getPageTitle.
            return 2;
        }
    }
}
