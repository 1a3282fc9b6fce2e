/*
 * A process-wide holder: init builds a new instance and getInstance returns it, so the ad platform
 * checks can be made from anywhere once init has run.
 */
package com.lordavia.core.config;

/**
 * The user's distribution channel and ad config key. The channel decides the ad platform.
 */
public class UserStatus {
    /**
     * Null until init is called; each later init replaces it.
     */
    private static UserStatus instance;

    private final String channel;
    private final String adConfigKey;

    private UserStatus(String channel, String adConfigKey) {
        // A null channel becomes empty, so every channel check answers false instead of throwing.
        this.channel = channel == null ? "" : channel;
        this.adConfigKey = adConfigKey;
    }

    public static void init(String channel, String adConfigKey) {
        instance = new UserStatus(channel, adConfigKey);
    }

    public static UserStatus getInstance() {
        return instance;
    }

    public String getAdConfigKey() {
        return adConfigKey;
    }

    /**
     * The channel checks match prefixes, so any channel that starts with "google_play" counts as
     * AdMob.
     */
    public boolean isAdmobChannel() {
        return channel.startsWith("google_play");
    }

    public boolean isFacebookChannel() {
        return channel.startsWith("facebook");
    }

    public boolean isGdtChannel() {
        return channel.startsWith("gdt");
    }

    public boolean isOppoChannel() {
        return channel.startsWith("oppo");
    }

    public boolean isXiaomiChannel() {
        return channel.startsWith("xiaomi");
    }
}
