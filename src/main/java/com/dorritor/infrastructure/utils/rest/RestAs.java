/*
 * Starts a fluent request chain by handing out a fresh RestRequest.
 */
package com.dorritor.infrastructure.utils.rest;

public class RestAs {

    public static RestRequest given() {
        return new RestRequest();
    }
}
