/*
 * Holds an account email and password as public static strings.
 */
package droid.background.download;

public class ServerCredentials {

    public static String accountEmail = "user@company.example";
    public static String accountPassword = "PASSWORD_PLACEHOLDER";
}
