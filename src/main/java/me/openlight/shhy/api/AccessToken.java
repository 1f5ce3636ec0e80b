/*
 * Holds a request token whose type is fixed when it is built while its value can be replaced in
 * place, so every holder of the same object sees the new value.
 */
package me.openlight.shhy.api;

/**
 * A token that a request carries. A SESSION token takes the refreshed session value.
 */
public class AccessToken {

    public enum Type {
        SESSION
    }

    private final Type mType;
    private String mValue;

    public AccessToken(Type type, String value) {
        mType = type;
        mValue = value;
    }

    public Type getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
