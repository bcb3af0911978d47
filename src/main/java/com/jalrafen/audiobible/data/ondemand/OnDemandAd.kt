/*
 * Holds the optional link of one on-demand advertisement.
 */
package com.jalrafen.audiobible.data.ondemand

import java.net.URL

class OnDemandAd {
    var adUrl: URL? = null
}
