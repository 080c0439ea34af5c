package com.jaltano.ui.index;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ContextThemeWrapper;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The spot markets tab's layout (fragment_spot_markets, whose tabLayout and marketPager
 * SpotMarketsFragment reaches through kotlinx.android.synthetic) inflates from the generated
 * resources with the material TabLayout and the ViewPager of the AARs, and the two join the way
 * the fragment joins them: one tab per quote group page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpotMarketsLayoutTest {

    @Test
    public void quoteGroupPagesBecomeTabs() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.Theme_MaterialComponents_Light_NoActionBar);
        View root = LayoutInflater.from(context).inflate(R.layout.fragment_spot_markets, null);

        TabLayout tabLayout = root.findViewById(R.id.tabLayout);
        ViewPager marketPager = root.findViewById(R.id.marketPager);
        assertTrue(root.findViewById(R.id.emptyContainer) instanceof ViewGroup);

        final String[] quotes = {"USDT", "BTC", "ETH"};
        marketPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return quotes.length;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return quotes[position];
            }
        });
        tabLayout.setupWithViewPager(marketPager);

        assertEquals(3, tabLayout.getTabCount());
        assertEquals("USDT", String.valueOf(tabLayout.getTabAt(0).getText()));
        assertEquals("ETH", String.valueOf(tabLayout.getTabAt(2).getText()));

        tabLayout.getTabAt(1).select();
        assertEquals(1, marketPager.getCurrentItem());
    }
}
