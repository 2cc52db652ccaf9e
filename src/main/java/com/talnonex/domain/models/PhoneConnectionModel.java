package com.talnonex.domain.models;

/**
 * Address and token needed to call a paired phone.
 */
public record PhoneConnectionModel(String name, String host, int port, String token) {
}
