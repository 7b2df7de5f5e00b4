/*
 * Holds an access token and a refresh token, both null until assigned.
 */
package hu.ixsavan.fruitmobil

class teyatokenvalasztype {
    public var access_token: String? = null
    public var refresh_token: String? = null
}
