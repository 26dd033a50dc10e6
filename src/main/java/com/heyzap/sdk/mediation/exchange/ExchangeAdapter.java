package com.heyzap.sdk.mediation.exchange;

import com.heyzap.mediation.adapter.NetworkAdapter;

/** The type of the exchange network's adapter. */
public abstract class ExchangeAdapter extends NetworkAdapter {
}
