/*
 * Holds configuration values as public mutable fields, with defaults of empty arrays, null strings
 * and integers of -1, 0 or 4. The class has no methods, so whatever fills or reads it works
 * through the fields directly.
 */
package com.cleversolutions.internal

import androidx.annotation.Keep
import com.cleversolutions.internal.mediation.AdProvider
import kotlin.jvm.Transient

/**
 * Keep stops code shrinkers from removing or renaming the class, so its field names stay as
 * written.
 */
@Keep
class AdsInternalConfig {
    /**
     * Arrays default to empty and are typed non-null.
     */
    @JvmField var Banner: IntArray = IntArray(0)
    @JvmField var Interstitial: IntArray = IntArray(0)
    @JvmField var Rewarded: IntArray = IntArray(0)
    @JvmField var bEcpm: FloatArray = FloatArray(0)
    @JvmField var iEcpm: FloatArray = FloatArray(0)
    @JvmField var rEcpm: FloatArray = FloatArray(0)
    @JvmField var providers: Array<AdProvider> = emptyArray()

    @JvmField var Location: String? = null
    @JvmField var userIP: String? = null
    @JvmField var userCountry: String? = null
    @JvmField var waterfallName: String? = null
    @JvmField var privacy: String? = null
    @JvmField var appName: String? = null

    @JvmField var allow_endless: Int = -1
    @JvmField var banner_refresh: Int = -1
    @JvmField var inter_delay: Int = -1
    @JvmField var collectAnalytics: Int = 4

    @JvmField var privacyPref: Int = 0
    @JvmField var cancelNetLvl: Int = 0
    @JvmField var sdkVersion: Int = 0
    @JvmField var admob_app_open_ad: String? = null
    @JvmField var revenueCommission: Int = -1

    @JvmField var admob_app_id: String? = null
    @JvmField var applovin_app_id: String? = null
    @JvmField var ironsource_app_id: String? = null

    /**
     * Transient keeps this flag out of Java serialization and out of serializers that skip
     * transient fields, so it stays false after such deserialization.
     */
    @Transient
    @JvmField var actual: Boolean = false
}
