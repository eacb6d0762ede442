/*
 * Shows a swipeable tutorial of slides before the pattern-lock setup screen, and decides on each
 * launch whether to show it at all. onCreate reads a run counter and a "show tutorial" switch from
 * the "setting_of_man" preferences. It then builds the pager, the row of dots and the Skip and
 * Next buttons. The pager adapter inflates one layout per entry of slideLayouts. The page-change
 * listener redraws the dots and swaps the button label as the user moves between slides. Skip, and
 * Next pressed on the last slide, both end in openPatternLock, which starts CreatePatternLock and
 * finishes this activity.
 */
package com.evvovel.gatemate.introduction;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvovel.gatemate.R;
import com.evvovel.gatemate.checkPatternLock.CreatePatternLock;

public class introduction extends AppCompatActivity {

    private ViewPager viewPager;
    private TutorialPagerAdapter pagerAdapter;
    private LinearLayout dotsLayout;
    private TextView[] dotViews;
    /**
     * Layout ids of the slides in display order. Its length sets the dot count, the adapter count,
     * the last-slide check and the Next bound, so all four follow any change to this array.
     */
    private int[] slideLayouts;
    private Button skipButton;
    private Button nextButton;

    /**
     * Builds one bullet dot per slide. The dot at page is red and the rest are white. page must be
     * a valid slide index whenever slides exist.
     */
    private void updateDots(int page) {
        // A fresh array and an emptied layout on each call keep exactly one dot per slide, instead
        // of adding more dots on every page change.
        this.dotViews = new TextView[this.slideLayouts.length];
        this.dotsLayout.removeAllViews();
        for (int i = 0; i < this.dotViews.length; i++) {
            this.dotViews[i] = new TextView(this);
            this.dotViews[i].setText(Html.fromHtml("&#8226;"));
            this.dotViews[i].setTextSize(35.0f);
            this.dotViews[i].setTextColor(Color.WHITE);
            this.dotsLayout.addView(this.dotViews[i]);
        }
        // With no slides the loop adds nothing and this guard skips the highlight, so
        // updateDots(0) on an empty list does not index past the array.
        if (this.dotViews.length > 0) {
            this.dotViews[page].setTextColor(Color.RED);
        }
    }

    /**
     * The result is not clamped, so callers compare it with the slide count. For example, on slide
     * index 11, the last of 12, an offset of 1 gives 12, which equals the length.
     */
    private int getPageAfterOffset(int offset) {
        return this.viewPager.getCurrentItem() + offset;
    }

    private void openPatternLock() {
        Intent intent = new Intent(this, CreatePatternLock.class);
        // If CreatePatternLock is already in the back stack, the activities above it are cleared
        // and that instance is brought forward.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing removes the tutorial from the back stack, so pressing Back on the pattern-lock
        // screen does not return here.
        finish();
    }

    /**
     * setStatusBarColor exists only from API 21, so earlier versions keep their default status
     * bar.
     */
    private void makeStatusBarTransparent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * apply() writes to disk in the background but updates the in-memory preferences at once, so
     * onCreate's next read already sees the new value.
     */
    void setFirstRunState(int installFlags) {    // 0 = never opened, 1 = opened once, 2 = opened more than once
        // get instance of the internal storage
        SharedPreferences settings = getSharedPreferences("setting_of_man", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // setting editor to write in defined instance of the internal storage
        editor.putInt("isitFist", installFlags);
        editor.apply();
    }

    int getFirstRunState() {
        SharedPreferences settings = getSharedPreferences("setting_of_man", Context.MODE_PRIVATE);
        // Returns 0 when the key has never been written, which is how a first launch is
        // recognised.
        return settings.getInt("isitFist", 0);
    }

    boolean isTutorialEnabled() {
        SharedPreferences settings = getSharedPreferences("setting_of_man", Context.MODE_PRIVATE);    //get "show tutorial" settings state
        // Defaults to false, so the tutorial is skipped on every launch after the first unless the
        // switch has been stored as true.
        return settings.getBoolean("switch_show_tutorial", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("gatelog", "omad toie tutorial");

        // On any launch after the first, the pattern-lock screen opens at once unless the tutorial
        // switch is on.
        if (getFirstRunState() !=0){
            if (!isTutorialEnabled()){
                openPatternLock();
            }
        }
        // Moves the counter from 0 to 1 to 2 and stops there. A stored 2 is left unchanged, so the
        // counter only tells apart the first, second and later launches.
        if (getFirstRunState() == 0){
            setFirstRunState(1);
        }
        else if (getFirstRunState() == 1){
            setFirstRunState(2);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets the content draw under the status bar. Together with the transparent status bar
            // colour, the slides fill the whole screen.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.activity_introduction_main);
        this.viewPager = findViewById(R.id.view_pager);
        this.dotsLayout = findViewById(R.id.layoutDots);
        this.skipButton = findViewById(R.id.btn_skip);
        this.nextButton =  findViewById(R.id.btn_next);
        this.slideLayouts = new int[]{R.layout.pintro_slide_screen2, R.layout.pintro_slide_screen3, R.layout.pintro_slide_screen4,R.layout.pintro_slide_screen5,R.layout.pintro_slide_screen6,R.layout.pintro_slide_screen7,R.layout.pintro_slide_screen8,R.layout.pintro_slide_screen9,R.layout.pintro_slide_screen10,R.layout.pintro_slide_screen11,R.layout.pintro_slide_screen12,R.layout.pintro_slide_screen14};
        // The page listener is registered only below and reacts to page changes, so the first
        // slide's dot is highlighted here.
        updateDots(0);
        makeStatusBarTransparent();
        this.pagerAdapter = new TutorialPagerAdapter();
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.addOnPageChangeListener(this.pageChangeListener);
        this.skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                introduction.this.openPatternLock();
            }
        });
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int nextPage = introduction.this.getPageAfterOffset(1);
                // Past the last slide, nextPage equals the slide count, and the button acts as
                // Start by opening the pattern-lock screen.
                if (nextPage < introduction.this.slideLayouts.length) {
                    introduction.this.viewPager.setCurrentItem(nextPage);
                } else {
                    introduction.this.openPatternLock();
                }
            }
        });
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            introduction.this.updateDots(position);
            // On the last slide the button shows the start label and Skip is hidden.
            if (position == introduction.this.slideLayouts.length - 1) {
                introduction.this.nextButton.setText(introduction.this.getString(R.string.start));
                introduction.this.skipButton.setVisibility(View.GONE);
                return;
            }
            // Any other page restores the Next label and shows Skip again, undoing the last-slide
            // state when the user swipes back.
            introduction.this.nextButton.setText(introduction.this.getString(R.string.next));
            introduction.this.skipButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Creates each slide view on demand from slideLayouts. The page object is the inflated view
     * itself, so isViewFromObject compares by identity and destroyItem casts the object back to a
     * View.
     */
    public class TutorialPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            this.inflater = (LayoutInflater) introduction.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with attachToRoot set to false leaves adding the view to the container to
            // the next line.
            View view = this.inflater.inflate(introduction.this.slideLayouts[position], container, false);
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return introduction.this.slideLayouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
