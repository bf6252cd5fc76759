package com.ld.sdk.net

import com.ld.sdk.PrilaLor
import com.ld.sdk.util.LDLog
import com.ld.sdk.util.LDUtil

object UrlHost {

    private val fallbackUnionUrl = if (PrilaLor.isTestMode()) {
        "https://union-test.example"
    } else {
        "https://union-gg.example"
    }

    private val fallbackSecondaryUrl = if (PrilaLor.isTestMode()) {
        "https://union-test.example"
    } else {
        "https://union-alt.example"
    }

    private var unionAppUrl: String = if (PrilaLor.isTestMode()) {
        "https://union-test.example"
    } else {
        "https://union.example"
    }
    private var spaceUrl: String = if (PrilaLor.isTestMode()) {
        "https://space-test.example"
    } else {
        "https://space.example"
    }
    private var midBaseUrl: String = if (PrilaLor.isTestMode()) {
        "https://usercenter-test.example/"
    } else {
        "https://usercenter.example/"
    }
    private var midDataUrl: String = "https://middata.example"
    /**
     * LDUtil.getAreaFromLanguage() is read only here and in setStoreUrl, so a later change of area
     * has no effect until setStoreUrl is called again.
     */
    private var storeUrl:String = if (PrilaLor.isTestMode()){
        "https://store-test-" + LDUtil.getAreaFromLanguage() + ".example"
    } else{
        "https://store-" + LDUtil.getAreaFromLanguage() + ".example"
    }


    fun getFallbackUnionUrl(): String {
        return fallbackUnionUrl
    }

    fun getFallbackSecondaryUrl(): String {
        return fallbackSecondaryUrl
    }



    fun setStoreUrl(storeUrl: String?) {
        if (!storeUrl.isNullOrEmpty()) {
            LDLog.i("LDHost -> setStoreUrl before: [${UrlHost.storeUrl}]")
            UrlHost.storeUrl = if (storeUrl.contains("{area}")) {
                "https://" + storeUrl.replace(
                    "{area}",
                    LDUtil.getAreaFromLanguage()
                )
            } else {
                "https://" + storeUrl
            }
            LDLog.i("LDHost -> setStoreUrl after: [${UrlHost.storeUrl}]")
        }

    }

    fun setUnionAppUrl(unionUrl: String?) {
        if (!unionUrl.isNullOrEmpty()) {
            LDLog.i("LDHost -> setUnionAppUrl before: [$unionAppUrl]")
            // The scheme is always prefixed, so callers must pass a host without one, or the
            // result holds two schemes.
            unionAppUrl = "https://" + unionUrl
            LDLog.i("LDHost -> setUnionAppUrl after: [$unionAppUrl]")
        }
    }

    fun setSpaceUrl(spaceUrl: String?) {
        if (!spaceUrl.isNullOrEmpty()) {
            LDLog.i("LDHost -> setSpaceUrl before: [${UrlHost.spaceUrl}]")
            UrlHost.spaceUrl = "https://" + spaceUrl
            LDLog.i("LDHost -> setSpaceUrl after: [${UrlHost.spaceUrl}]")
        }
    }

    fun setMidBaseUrl(midBaseUrl: String?) {
        if (!midBaseUrl.isNullOrEmpty()) {
            LDLog.i("LDHost -> setMidBaseUrl before: [${UrlHost.midBaseUrl}]")
            // No trailing slash is added, so unlike the default, the stored value ends with "/"
            // only if the input does.
            UrlHost.midBaseUrl = "https://" + midBaseUrl
            LDLog.i("LDHost -> setMidBaseUrl after: [${UrlHost.midBaseUrl}]")
        }
    }

    fun setMidDataUrl(midDataUrl: String?) {
        if (!midDataUrl.isNullOrEmpty()) {
            LDLog.i("LDHost -> setMidDataUrl before: [${UrlHost.midDataUrl}]")
            UrlHost.midDataUrl = "https://" + midDataUrl
            LDLog.i("LDHost -> setMidDataUrl after: [${UrlHost.midDataUrl}]")
        }
    }

 

    fun getUnionAppUrl(): String {
        return unionAppUrl
    }

    fun getSpaceUrl(): String {
        return spaceUrl
    }

    fun getMidBaseUrl(): String {
        return midBaseUrl
    }

    fun getMidDataUrl(): String {
        return midDataUrl
    }

    fun getStoreUrl():String{
        return storeUrl
    }
    

    fun isKnownHost(url: String): Boolean {
        // Matches the base anywhere in the string, not just at the start, and after setUnionAppUrl
        // or setSpaceUrl the old host is no longer matched.
        return (url.contains(unionAppUrl) || url.contains(spaceUrl) || url.contains(fallbackUnionUrl) || url.contains(fallbackSecondaryUrl))
    }

    fun isMidDataHost(url: String): Boolean {
        return url.contains(midDataUrl)
    }

    fun isStoreHost(url: String): Boolean {
        // Compares against the current storeUrl, including any area filled in by setStoreUrl.
        return url.contains(storeUrl)
    }

}
