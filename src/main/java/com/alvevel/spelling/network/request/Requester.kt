/*
 * Strategy that sends a Request; Request.send delegates to it.
 */
package com.alvevel.spelling.network.request

interface Requester<T> {
    fun send(request: Request<T>)
}
