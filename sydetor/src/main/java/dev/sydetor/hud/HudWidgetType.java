/*
 * Defines the HUD widget kinds with display labels; chat() selects the four types drawn as chat
 * panels, and info() the three simple value widgets.
 */
package dev.sydetor.hud;

public enum HudWidgetType {
	MONEY("Money"), BOOSTER("Booster"), PLOT("Plot / Area"), SCOREBOARD("Scoreboard"), NORMAL_CHAT(
			"Normal Chat"), MARKET_CHAT("Market Chat"), MSG_CHAT("MSG Chat"), SYSTEM_CHAT("System Chat"),
	MARKET_DEAL("Market Deal");

	private final String label;

	HudWidgetType(String label) {
		this.label = label;
	}

	public String label() {
		return label;
	}

	public boolean chat() {
		return this == NORMAL_CHAT || this == MARKET_CHAT || this == MSG_CHAT || this == SYSTEM_CHAT;
	}

	public boolean info() {
		return this == MONEY || this == BOOSTER || this == PLOT;
	}
}
