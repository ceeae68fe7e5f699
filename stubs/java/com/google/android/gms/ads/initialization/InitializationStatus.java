// Stand-in for Play services ads (not served by any registry here): the status handed to the
// listener when initialising completes.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
