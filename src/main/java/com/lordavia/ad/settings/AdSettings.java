package com.lordavia.ad.settings;

/**
 * Settings handed to each ad. Nothing reads them yet.
 */
public class AdSettings {
}
