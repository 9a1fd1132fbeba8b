/*
 * Compile-time string constants for the Basic authentication user and password.
 */
package jp.pelleria.environment;

public class EnvConstant {
    public final static String BASIC_AUTH_USER = "";
    public final static String BASIC_AUTH_PASS = "";
}
