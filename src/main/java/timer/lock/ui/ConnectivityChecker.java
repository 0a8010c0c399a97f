package timer.lock.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectivityChecker {
    private static ConnectivityChecker instance = new ConnectivityChecker();
    ConnectivityManager connectivityManager;
    boolean connected = false;
    static Context appContext;

    public static ConnectivityChecker getInstance(Context context) {
        appContext = context;
        return instance;
    }

    public boolean checkConnectivity(Context context) {
        try {
            connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
                connected = true;
            } else {
                connected = false;
            }
        } catch (Exception e) {
            System.out.println("CheckConnectivity Exception: " + e.getMessage());
            Log.v("connectivity", e.toString());
        }
        return connected;
    }
}
