package com.evvovel.gatemate.AddGateMateSenario;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ViewGroup;

import com.evvovel.gatemate.AddGateMateSenario.addcode.AddCodeFragment;
import com.evvovel.gatemate.AddGateMateSenario.readdata.ReadDataFragment;
import com.evvovel.gatemate.config.DebugFlags;

/**
 * Creates the six steps in a fixed order. These indices are the page numbers the activity passes
 * to showPage.
 */
public class AddGatePagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * Holds the live fragment at each position so that page selection can reach it. Its size must
     * match getCount() and the switch below.
     */
    private BaseAddGateFragment[] fragments = new BaseAddGateFragment[6];

    public AddGatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return createFragment(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Fragments the manager restores come back here without passing through createFragment,
        // so the slot is filled from whatever fragment the page gets.
        fragments[position] = (BaseAddGateFragment) super.instantiateItem(container, position);
        return fragments[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The slot is cleared before the fragment goes away, so selecting this position is ignored
        // until the page is instantiated again.
        fragments[position] = null;
        super.destroyItem(container, position, object);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public int getCount() {
        return 6;
    }

    @Override
    public void onPageSelected(int position) {
        if (DebugFlags.getDebug()) {
            Log.d("AddGatePage", "onPageSelected("+position+")");
        }
        // Out-of-range positions and positions without a live fragment are ignored.
        if (position < 0 || position >= 6 || fragments[position] == null) {
            return;
        }
        fragments[position].onPageSelected();
    }

    public BaseAddGateFragment createFragment(int position) {

        BaseAddGateFragment frag;

        switch (position) {
            case 0:
                frag = new BeaconScanFragment();
                break;
            case 1:
                frag = new AddCodeFragment();
                break;
            case 2:
                frag = new ReadDataFragment();
                break;
            case 3:
                frag = new NameInputFragment();
                break;
            case 4:
                frag = new IconPickerFragment();
                break;
            case 5:
                frag = new ColorPickerFragment();
                break;
            default:
                throw new IndexOutOfBoundsException("Can not find corresponding fragment");
        }
        fragments[position] = frag;
        return frag;
    }
}
