package com.google.android.gms.ads;

/** Stand-in for a type of the ad SDK that the mediation classes name; the app calls none of it. */
public class j_2 {
}
