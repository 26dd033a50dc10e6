// Stand-in for the ad exchange (network heyzap_exchange): fills every fetch unless switched off, and
// hands the ad to the first bidding PMN network when the fetch carries PMN infos.
package standin;

import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.AdEventListener;
import com.heyzap.common.lifecycle.DisplayResult;
import com.heyzap.common.lifecycle.FetchFailure;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.MediationAdImpressionData;
import com.heyzap.exchange.ExchangeCachedAd;
import com.heyzap.internal.Constants;
import com.heyzap.mediation.AdapterContext;
import com.heyzap.mediation.display.DisplayRequest;
import com.heyzap.mediation.pmn.PmnInfo;
import com.heyzap.sdk.ads.ExchangeAdResponseProgrammatic;
import com.heyzap.sdk.ads.PMNAd;
import com.heyzap.sdk.mediation.exchange.ExchangeAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class ExchangeServer extends ExchangeAdapter {
    // set only by tests: false answers every fetch with no fill
    public static boolean fill = true;
    // the last fetch the exchange was asked for, winner and PMN infos included
    public volatile FetchOptions lastFetch;

    @Override
    public Boolean isSdkAvailable() {
        return true;
    }

    @Override
    public String getSdkVersion() {
        return "1.0";
    }

    @Override
    public String getDisplayName() {
        return "Exchange";
    }

    @Override
    public String getName() {
        return "heyzap_exchange";
    }

    @Override
    public boolean isExperimental() {
        return false;
    }

    @Override
    public EnumSet<Constants.AdUnit> getSupportedAdUnits() {
        return EnumSet.allOf(Constants.AdUnit.class);
    }

    @Override
    public EnumSet<Constants.AdUnit> getConfiguredAdUnits() {
        return getSupportedAdUnits();
    }

    @Override
    public EnumSet<Constants.AdUnit> getAdUnitsForCreativeType(Constants.CreativeType creativeType) {
        EnumSet<Constants.AdUnit> units = EnumSet.noneOf(Constants.AdUnit.class);
        for (Constants.AdUnit adUnit : Constants.AdUnit.values()) {
            if (adUnit.creativeTypes().contains(creativeType)) {
                units.add(adUnit);
            }
        }
        return units;
    }

    @Override
    public List<String> getRequiredPermissions() {
        return Collections.emptyList();
    }

    @Override
    public List<String> getRequiredActivities() {
        return Collections.emptyList();
    }

    @Override
    protected void onInit() {
    }

    @Override
    protected SettableFuture<FetchResult> fetchAd(FetchOptions options) {
        lastFetch = options;
        // The future is completed before it is returned, so a fetch never waits the way one sent
        // over the network would.
        SettableFuture<FetchResult> result = SettableFuture.create();
        final Constants.AdUnit adUnit = options.adUnits.isEmpty() ? Constants.AdUnit.INTERSTITIAL : options.adUnits.iterator().next();
        if (!fill) {
            result.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.NO_FILL, "no fill")));
        } else if (options.pmnInfos.isEmpty()) {
            result.set(new FetchResult(new PlainAd(adUnit)));
        } else {
            PmnInfo info = options.pmnInfos.get(0);
            try {
                String markup = new JSONObject().put("id", info.placement).put("ext_data", info.token).toString();
                MediationAdImpressionData impression = new MediationAdImpressionData(adUnit, info.network);
                result.set(new FetchResult(new ExchangeCachedAd(new ExchangeAdResponseProgrammatic(new PMNAd(info.network), markup, impression)) {
                    @Override
                    public AdDisplay show(DisplayRequest request, AdapterContext adapterContext, AdEventListener callback) {
                        return display(adUnit);
                    }

                    // The listener is dropped, so no later ad events reach it.
                    @Override
                    public void setListener(Listener listener) {
                    }
                }));
            } catch (JSONException e) {
                result.setException(e);
            }
        }
        return result;
    }

    /** An exchange ad shows at once and is closed when it finishes. */
    static AdDisplay display(Constants.AdUnit adUnit) {
        AdDisplay display = new AdDisplay(new MediationAdImpressionData(adUnit, "heyzap_exchange"));
        // Shown, finished and closed are all set at once, so the ad ends without reaching the
        // screen, whereas a real exchange ad ends only when the user closes it.
        display.displayEventFuture.set(DisplayResult.SHOWN);
        display.finishedFuture.set(true);
        display.closeFuture.set(true);
        return display;
    }

    private static final class PlainAd implements CachedAd {
        private final Constants.AdUnit adUnit;

        PlainAd(Constants.AdUnit adUnit) {
            this.adUnit = adUnit;
        }

        @Override
        public AdDisplay show(DisplayRequest request, AdapterContext adapterContext, AdEventListener callback) {
            return display(adUnit);
        }

        /**
         * The listener is dropped here too, so no later ad events reach it.
         */
        @Override
        public void setListener(Listener listener) {
        }
    }
}
