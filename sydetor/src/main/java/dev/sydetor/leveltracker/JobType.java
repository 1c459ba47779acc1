/*
 * The MixelPixel jobs the tracker follows. The names are stored in JSON and shown on the dashboard.
 */
package dev.sydetor.leveltracker;

public enum JobType {
    MINER, FARMER, WOODCUTTER, FISHER, HUNTER
}
