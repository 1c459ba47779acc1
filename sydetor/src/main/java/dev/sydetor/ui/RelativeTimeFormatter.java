/*
 * Short English age of a timestamp for list rows: "just now" under a minute, then the market's
 * whole minutes, hours and days (MarketInsight.ago).
 */
package dev.sydetor.ui;

import dev.sydetor.market.MarketInsight;

public final class RelativeTimeFormatter {
	private RelativeTimeFormatter() {
	}

	public static String format(long observedAt, long now) {
		return now - observedAt < 60_000L ? "just now" : MarketInsight.ago(observedAt, now);
	}
}
