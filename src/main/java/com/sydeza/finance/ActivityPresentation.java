/*
 * Runs an introductory slideshow. onCreate fills a PagerAdapter with title, description and image
 * triples, and a ViewPager with tabs pages through them. Two extra slides are added only when
 * Utils.isProVersion() is true. The close button's label changes on the last page. Leaving through
 * back, the close button or any returning activity result sets the AppPresented preference before
 * the screen finishes. Each slide is a FragmentSlide built only from its Bundle arguments.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sydeza.finance.utils.Utils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class ActivityPresentation extends AppCompatActivity
{

    ViewPager mViewPager;
    PagerAdapter mPagerAdapter;
    Button mButtonClose;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_presentation);

        mButtonClose = findViewById(R.id.button_close);

        // The order of the addFragment calls is the page order, which gives 10 slides with the pro
        // version and 8 without.
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        mPagerAdapter.addFragment(getResources().getString(R.string.loc_37003),
                getResources().getString(R.string.loc_37004), R.drawable.sync);
        if (Utils.isProVersion())
        {
            mPagerAdapter.addFragment(getResources().getString(R.string.loc_35920),
                    getResources().getString(R.string.loc_36005), R.drawable.accounts);
            mPagerAdapter.addFragment(getResources().getString(R.string.loc_35900),
                    getResources().getString(R.string.loc_35901), R.drawable.categories);
        }
        mPagerAdapter.addFragment(getResources().getString(R.string.loc_37005),
                getResources().getString(R.string.loc_37006), R.drawable.wizard);
        mPagerAdapter.addFragment(getResources().getString(R.string.loc_68),
                getResources().getString(R.string.loc_75), R.drawable.text_message);
        mPagerAdapter.addFragment(getResources().getString(R.string.loc_35980),
                getResources().getString(R.string.loc_35981), R.drawable.currencies);
        mPagerAdapter.addFragment(getResources().getString(R.string.loc_35960),
                getResources().getString(R.string.loc_35961), R.drawable.reports);
        mPagerAdapter.addFragment(getResources().getString(R.string.loc_35950),
                getResources().getString(R.string.loc_35951), R.drawable.budget);
        mPagerAdapter.addFragment(getResources().getString(R.string.loc_35940),
                getResources().getString(R.string.loc_35941), R.drawable.loan);
        mPagerAdapter.addFragment(getResources().getString(R.string.loc_35910),
                getResources().getString(R.string.loc_35911), R.drawable.scheduler);

        mViewPager = findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // On the last page (index getCount() - 1, such as 9 of 10 slides) the label
                // becomes loc_8, otherwise loc_35002; the button closes the screen either way.
                mButtonClose.setText(getResources().getString(position == mPagerAdapter.getCount() - 1 ?
                        R.string.loc_8 : R.string.loc_35002));
            }
        });

        TabLayout tabLayout = findViewById(R.id.tabs);
        // The tabs are created from the adapter's page count, one per slide; the adapter defines
        // no page titles.
        tabLayout.setupWithViewPager(mViewPager);

        mButtonClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ActivityPresentation.this.onBackPressed();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        SharedPreferences preferences = SydezaFinanceApplication.Preferences;
        super.attachBaseContext(Utils.SetLanguage(newBase,
                preferences.getString("ApplicationLanguage", ""),
                preferences.getString("ApplicationLanguageCountry", "")));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result, whatever its request or result code, closes the slideshow through
        // onBackPressed, which also records that it was presented.
        onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        // The flag is set before super.onBackPressed finishes the activity; apply() writes it
        // asynchronously.
        SydezaFinanceApplication.Preferences.edit().putBoolean("AppPresented", true).apply();
        super.onBackPressed();
    }

    public static class FragmentSlide extends Fragment
    {
        /**
         * All slide data goes into arguments so onCreateView can rebuild the slide from them
         * alone. Image 0 keeps the layout's own image; buy_subscription shows or hides the
         * subtitle, the discount text and the buy button together.
         */
        public static FragmentSlide newInstance(String title, String description, int image, boolean buy_subscription)
        {
            FragmentSlide f = new FragmentSlide();

            Bundle args = new Bundle();
            args.putString("Title", title);
            args.putString("Description", description);
            args.putInt("Image", image);
            args.putBoolean("ButtonVisible", buy_subscription);
            f.setArguments(args);

            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View rootView = inflater.inflate(R.layout.fragment_slide, container, false);

            ((TextView) rootView.findViewById(R.id.title)).setText(getArguments().getString("Title"));
            ((TextView) rootView.findViewById(R.id.description)).setText(getArguments().getString("Description"));
            if (getArguments().getInt("Image") != 0)
                ((ImageView) rootView.findViewById(R.id.image)).setImageResource(getArguments().getInt("Image"));
            rootView.findViewById(R.id.subtitle).setVisibility(getArguments().getBoolean("ButtonVisible") ?
                    View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.discount_text).setVisibility(getArguments().getBoolean("ButtonVisible") ?
                    View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.button_buy).setVisibility(getArguments().getBoolean("ButtonVisible") ?
                    View.VISIBLE : View.GONE);
            // The click listener is attached only when the buy button is visible.
            if (getArguments().getBoolean("ButtonVisible"))
                rootView.findViewById(R.id.button_buy).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(getContext(), ActivityPremiumVersion.class);
                        // The fragment's result is routed through the host activity's
                        // onActivityResult, which then closes the slideshow.
                        startActivityForResult(intent, 0);
                    }
                });
            return rootView;
        }
    }

    /**
     * Three parallel lists kept the same length by addFragment; page i uses element i of each.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter
    {
        private final List<String> mTitles = new ArrayList<>();
        private final List<String> mDescriptions = new ArrayList<>();
        private final List<Integer> mImages = new ArrayList<>();

        public PagerAdapter(FragmentManager supportFragmentManager)
        {
            super(supportFragmentManager);
        }

        public void addFragment(String title, String description, int image)
        {
            mTitles.add(title);
            mDescriptions.add(description);
            mImages.add(Integer.valueOf(image));
        }

        @Override
        public Fragment getItem(int position)
        {
            // Builds a new fragment on each call, as FragmentStatePagerAdapter may destroy pages
            // and request them again; the buy flag is always false here.
            return FragmentSlide.newInstance(mTitles.get(position), mDescriptions.get(position),
                    mImages.get(position), false);
        }

        @Override
        public int getCount()
        {
            return mTitles.size();
        }
    }
}
