/*
 * The signed-in user's id and token, both fixed when built; Item sends the token with each of its
 * requests.
 */
package com.jalmetor.mstoorfacility.Pojos;

public class User {

    private final String id;
    private final String token;

    public User(String id, String token) {
        this.id = id;
        this.token = token;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }
}
