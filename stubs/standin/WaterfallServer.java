// Stand-in for the mediation server: answers every waterfall request with the Waterfall it was given.
package standin;

import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.mediation.waterfall.Waterfall;
import com.heyzap.mediation.waterfall.WaterfallSource;

public class WaterfallServer implements WaterfallSource {
    private final Waterfall waterfall;

    public WaterfallServer(Waterfall waterfall) {
        this.waterfall = waterfall;
    }

    @Override
    public SettableFuture<Waterfall> fetchWaterfall() {
        SettableFuture<Waterfall> answer = SettableFuture.create();
        answer.set(waterfall);
        return answer;
    }
}
