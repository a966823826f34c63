// Stand-in for the Audience Network SDK (an ad service, not rebuilt here): the error an ad reports.
package com.facebook.ads;

public class AdError {
}
