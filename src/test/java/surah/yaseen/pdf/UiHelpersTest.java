/*
 * Robolectric tests of the UI helpers: ColumnGridLayoutManager's span count on wide and narrow
 * screens, DetachingRecyclerView dropping its adapter on detach, CustomCheckboxPreference's
 * wrapping title, the Glide decode format, and the store-link intents for each MarketLinks.market
 * value with their fallbacks. Tests change the static MarketLinks.market, and tearDown restores
 * GOOGLE_PLAY so that test order does not matter. Layout, attach callbacks and Glide results all
 * arrive through the main looper, so the tests idle it before asserting.
 */
package surah.yaseen.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Resets the static market shared by all tests so a switch made in one test cannot leak
        // into the next.
        MarketLinks.market = MarketLinks.Market.GOOGLE_PLAY;
    }

    /**
     * Builds a grid that asks for 3 columns and idles the looper so attach and layout run and the
     * manager sees the real width.
     */
    private ColumnGridLayoutManager showGrid(Activity activity) {
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "w900dp-h700dp")
    public void wideScreenGetsTheSpanCountClosestToTheBaseColumnWidth() {
        // 600dp over 3 columns is 200dp; 900dp over 5 columns (180dp) comes closest, at each attach
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColumnGridLayoutManager manager = showGrid(activity);
        // Setting the same view as content twice detaches and reattaches it, checking that the
        // span count stays at 5 and is not recomputed from an already adjusted value.
        for (int attach = 0; attach < 2; attach++) {
            activity.setContentView(manager.recyclerViewRef.get());
        }
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    public void narrowScreenKeepsTheDesiredSpanCount() {
        // Under the default screen qualifiers, no count comes closer to the base column width than
        // the requested 3.
        assertEquals(3, showGrid(Robolectric.buildActivity(Activity.class).setup().get()).getSpanCount());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWithItsWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        // Any adapter will do here; two items simply give the view something to lay out.
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        // The adapter is still set while the view is attached, which is the baseline for the check
        // after removal.
        assertNotNull(view.getAdapter());
        ((ViewGroup) view.getParent()).removeView(view);
        // Removing the view from its parent detaches it from the window, which is when
        // DetachingRecyclerView clears its adapter.
        assertNull(view.getAdapter());
    }

    /**
     * Inflates the preference's own layout, sets a long title, binds it through a test holder and
     * returns the title view so its line limit can be read.
     */
    private static TextView boundTitle(CheckBoxPreference preference, Context context) {
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        preference.setTitle("A title long enough to need a second line");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        return (TextView) view.findViewById(android.R.id.title);
    }

    @Test
    public void customCheckboxPreferenceTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The stock preference keeps its title to one line, so the next assertion shows that the
        // custom subclass lifts that limit.
        assertEquals(1, boundTitle(new CheckBoxPreference(activity), activity).getMaxLines());
        assertTrue(boundTitle(new CustomCheckboxPreference(activity), activity).getMaxLines() > 1);
    }

    @Test
    public void glideConfigurationFromTheManifestMakesGlideDecodeArgb8888() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A JPEG carries no alpha channel, so the config of the decoded bitmap shows the
        // configured decode format and not a property of the image.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        AtomicReference<Bitmap> decoded = new AtomicReference<>();
        Glide.with(app).load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                decoded.set(resource);
            }
        });
        // Glide decodes off the main thread and delivers on the main looper, so the test polls for
        // up to 10 seconds while idling it.
        long end = System.currentTimeMillis() + 10000;
        while (decoded.get() == null && System.currentTimeMillis() < end) {
            TestSupport.idle();
        }
        assertEquals(Bitmap.Config.ARGB_8888, decoded.get().getConfig());
    }

    /**
     * Pops the next started activity and requires a VIEW intent; with no started activity, the
     * getAction call throws.
     */
    private Intent opened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    @Test
    public void storeLinksOpenThePageOfTheirSublinkInTheTargetedStore() {
        new Googleplay_1626169703_33f7e5b7a5().runIntent(app);
        Intent play = opened();
        // The intent must carry FLAG_ACTIVITY_NEW_TASK because it is started from the application
        // context rather than from an activity.
        assertEquals("market://details?id=surah.yaseen.pdf", play.getDataString());
        assertTrue((play.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        new Googleplay_1626171637_4be47ef382().runIntent(app);
        assertEquals("market://" + app.getString(R.string.Googleplay_1626171637_4be47ef382_sublink), opened().getDataString());

        MarketLinks.market = MarketLinks.Market.AMAZON;
        new Googleplay_1626169703_33f7e5b7a5().runIntent(app);
        // Switching the static market changes the whole URI scheme and path that the same link
        // opens.
        assertEquals("amzn://apps/android?p=surah.yaseen.pdf", opened().getDataString());
        MarketLinks.market = MarketLinks.Market.ALTERNATE;
        new Googleplay_1626171637_4be47ef382().runIntent(app);
        assertEquals(app.getString(R.string.alternate_market_link, "surah.yaseen.pdf"), opened().getDataString());
    }

    @Test
    public void storeLinksFallBackToTheWebPageOrSaySoWhenNothingOpensThem() {
        // With activity checking on, a start that no activity can resolve fails, so the market
        // link cannot open and a toast reports it.
        shadowOf(app).checkActivities(true);
        new Googleplay_1626169703_33f7e5b7a5().runIntent(app);
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        // Registers an activity for http VIEW intents, so that the web-page fallback can resolve.
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        new Googleplay_1626169703_33f7e5b7a5().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=surah.yaseen.pdf", opened().getDataString());

        // Under AMAZON, this sublink opens nothing even though the http browser exists, so a toast
        // appears and no activity starts; resetting ShadowToast ensures the toast checked is the
        // new one.
        MarketLinks.market = MarketLinks.Market.AMAZON;
        ShadowToast.reset();
        new Googleplay_1626169703_33f7e5b7a5().runIntent(sublink("dev?id=Maker"));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * A context whose application resources give this sublink.
     */
    @SuppressWarnings("deprecation")
    private Context sublink(String sublink) {
        // Three layers are needed: resources that override one string, an application wrapper that
        // returns those resources, and an outer context whose getApplicationContext returns that
        // wrapper, so code reading the sublink through the application context sees the test
        // value.
        Resources base = app.getResources();
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                // Only the sublink id is replaced; every other id falls through to the real
                // resources.
                return id == R.string.Googleplay_1626169703_33f7e5b7a5_sublink ? sublink : super.getString(id);
            }
        };
        Context application = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return application;
            }
        };
    }
}
