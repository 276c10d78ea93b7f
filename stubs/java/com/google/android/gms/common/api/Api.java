// Stand-in for Play services' Api (the client library that holds it needs Play services, which
// these machines lack): the token naming an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
