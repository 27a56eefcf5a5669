// Stand-in for Play services' Api (com.google.android.gms.common.api): names an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

/** An API a GoogleApiClient can add; O is the type of its options. */
public final class Api<O> {
}
