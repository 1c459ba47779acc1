/*
 * The hook through which market code asks the optional backend to refresh shared data. The
 * remote sync service implements it; local-only play simply has no implementation.
 */
package dev.sydetor.market;

/** Backend synchronisation seen from the market side. */
public interface MarketSyncService {
    /** Requests an early sync of canonical definitions and evidence; never blocks. */
    void sync();
}
