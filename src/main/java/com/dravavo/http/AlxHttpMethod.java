/*
 * The HTTP verbs a request can use; BaseAdLoader sends bid requests as POST.
 */
package com.dravavo.http;

public enum AlxHttpMethod {
    GET,
    POST
}
