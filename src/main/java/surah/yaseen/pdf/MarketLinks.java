/*
 * Builds and opens store links for apps named by Google Play style sublinks. The market field
 * selects the store this build uses. The link builders take the app id from getAppId, and
 * openMarketLink tries a store uri first, then a web url, then shows a toast.
 */
package surah.yaseen.pdf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Links to the app's page in the store that this build targets.
 */
public final class MarketLinks {

    public enum Market {
        GOOGLE_PLAY, AMAZON, ALTERNATE
    }

    /**
     * The store this build targets.
     */
    static Market market = Market.GOOGLE_PLAY;

    private MarketLinks() {
    }

    public static boolean isAmazonMarket() {
        return market == Market.AMAZON;
    }

    public static boolean isAlternateMarket() {
        return market == Market.ALTERNATE;
    }

    /**
     * The Amazon Appstore path of a Google Play sublink: details?id=P gives android?p=P, and a
     * sublink that names no app gives "".
     */
    public static String getAmazonPath(String sublink) {
        String appId = getAppId(sublink);
        return (appId != null) ? "android?p=" + appId : "";
    }

    /**
     * The alternate store's link for the app of a Google Play sublink, or null when the sublink
     * names no app.
     */
    public static String getAlternateMarketLink(Context context, String sublink) {
        String appId = getAppId(sublink);
        // The alternate_market_link string is a format string that receives the app id as its
        // argument.
        return (appId != null) ? context.getString(R.string.alternate_market_link, appId) : null;
    }

    /**
     * Views uri; when no app takes it, views webUrl; when none takes that either, says so.
     */
    public static void openMarketLink(Context context, String uri, String webUrl) {
        try {
            context.startActivity(viewIntent(context, uri));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(viewIntent(context, webUrl));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * The id of the app that a details?id= sublink names, or null.
     */
    private static String getAppId(String sublink) {
        // Only details sublinks name an app; a search sublink gives null.
        if (sublink == null || !sublink.startsWith("details?")) {
            return null;
        }
        String appId = Uri.parse("market://" + sublink).getQueryParameter("id");
        // An empty id counts as none.
        return (appId != null && appId.length() > 0) ? appId : null;
    }
}
