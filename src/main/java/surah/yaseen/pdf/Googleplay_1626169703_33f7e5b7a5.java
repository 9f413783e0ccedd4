/*
 * Opens the store page named by this class's sublink string resource, choosing the link form by
 * the market that MarketLinks reports. For the Amazon market it builds app and web links from the
 * extracted path; for an alternate market it uses the mapped link for both. Otherwise it opens a
 * market: scheme link with a Play web fallback.
 */
package surah.yaseen.pdf;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1626169703_33f7e5b7a5 {
    public void runIntent(Context context) {

        String sub = context.getApplicationContext().getResources().getString(surah.yaseen.pdf.R.string.Googleplay_1626169703_33f7e5b7a5_sublink);

        if (MarketLinks.isAmazonMarket()) {
            String aid = MarketLinks.getAmazonPath(sub);
            // An empty path means no link can be built, so a short toast reports the failure
            // instead.
            if (aid.length() > 0) {
                MarketLinks.openMarketLink(context, "amzn://apps/" + aid, "http://www.amazon.com/gp/mas/dl/" + aid);
            } else {
                Toast.makeText(context, surah.yaseen.pdf.R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isAlternateMarket()) {
            String alternateLink = MarketLinks.getAlternateMarketLink(context, sub);
            // Nothing is opened and no toast is shown when the alternate link is null or empty.
            if (alternateLink != null && !alternateLink.equals("")) {
                MarketLinks.openMarketLink(context, alternateLink, alternateLink);
            }
        } else {
            String mainWebSite = "http://play.google.com/store/";
            if (sub.startsWith("details?") || sub.startsWith("developer?")) {
                mainWebSite = "http://play.google.com/store/apps/";
            } else if (sub.startsWith("dev?")) {
                mainWebSite = "https://play.google.com/store/apps/";
            }
            MarketLinks.openMarketLink(context, "market://" + sub, mainWebSite + sub);
        }
    }
}
