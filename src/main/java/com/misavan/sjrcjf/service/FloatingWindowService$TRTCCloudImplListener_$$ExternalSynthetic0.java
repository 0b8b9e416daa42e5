/*
 * Declares an empty public class with no fields or methods.
 */
package com.misavan.sjrcjf.service;

public class FloatingWindowService$TRTCCloudImplListener_$$ExternalSynthetic0 {
}
