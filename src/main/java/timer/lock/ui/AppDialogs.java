/*
 * Static helpers that build and show the locker screens' dialogs, plus a usage-stats permission
 * check, a network check and creation of private media folders. Each show method inflates a layout
 * or uses an AlertDialog.Builder, then attaches one of the inner listener classes declared below.
 * Those listeners dismiss their dialog, write counters and flags through a
 * SharedPreferences.Editor and commit them, or call into other activities. Because the listeners
 * are inner (non-static) classes, each show method creates a stateless AppDialogs instance only so
 * it can construct them.
 */
package timer.lock.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import velrezo.applock.TimeApplockSettingActivity;
import velrezo.applock.TimeListApplicationActivity;
import velrezo.applock.ToastHelper;

import java.io.File;

/**
 * Reusable dialog and listener classes for locker activities.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AppDialogs {

    /**
     * Reuses the hint dialog's layout but hides the "never hint again" toggle and its label, so
     * the confirm button can only dismiss the dialog.
     */
    public static void showSimpleDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity, 2131558731);
        final View view = activity.getLayoutInflater().inflate(2130903105, null);
        dialog.setContentView(view);
        view.findViewById(R.id.toggle_never_hint_again).setVisibility(View.GONE);
        view.findViewById(R.id.toggle_never_hint_again_label).setVisibility(View.GONE);
        // The inner listener classes need an enclosing instance; this object holds no state and
        // exists only to construct them.
        AppDialogs dialogs = new AppDialogs();
        view.findViewById(2131427722).setOnClickListener(
                dialogs.new DismissViewListener(dialog));
        dialog.show();
    }

    /**
     * Same layout as showSimpleDialog with the toggle kept visible. Nothing is written to
     * preferences until the confirm button is pressed, and then it is written through the caller's
     * editor.
     */
    public static void showHintDialog(final Activity activity, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(activity, 2131558731);
        final View view = activity.getLayoutInflater().inflate(2130903105, null);
        dialog.setContentView(view);
        final ToggleButton toggleButton = (ToggleButton) view
                .findViewById(R.id.toggle_never_hint_again);
        AppDialogs dialogs = new AppDialogs();
        view.findViewById(2131427722).setOnClickListener(
                dialogs.new HintConfirmListener(toggleButton, editor, dialog));
        // Tapping the text label flips the toggle too, so the label acts as part of the control.
        view.findViewById(R.id.toggle_never_hint_again_label).setOnClickListener(
                dialogs.new ToggleListener(toggleButton));
        dialog.show();
    }

    /**
     * Three-button rate prompt whose Yes and never buttons track how many times each was pressed
     * in prefs; the neutral button only closes the dialog.
     */
    public static void showRateDialog(final Activity activity,
                                      final SharedPreferences prefs) {
        final SharedPreferences.Editor editor = prefs.edit();

        // The Material light alert theme is requested only on Lollipop and newer; older devices
        // use the default dialog theme.
        AlertDialog.Builder builder =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                        new AlertDialog.Builder(activity,
                                android.R.style.Theme_Material_Light_Dialog_Alert)
                        : new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(2131492940));
        builder.setMessage(activity.getResources().getString(2131492941));
        AppDialogs dialogs = new AppDialogs();
        // The positive label is a literal string, while the negative and neutral labels come from
        // string resources.
        builder.setPositiveButton("Yes", dialogs.new RateYesListener(prefs, editor, activity));
        builder.setNegativeButton(activity.getString(2131492944),
                dialogs.new NeverRateListener(prefs, editor));
        builder.setNeutralButton(activity.getString(2131492943),
                new DismissDialogListener());
        builder.create().show();
    }

    /**
     * Shows the mail text and waits for one of two buttons: send, which checks connectivity first,
     * or cancel, which also closes TimeResetActivity.
     */
    public static void showInternetDialog(final Activity activity, final String mail,
                                          final String msg) {
        final View layoutview = activity.getLayoutInflater().inflate(2130903140, null);
        final Dialog alert = new Dialog(activity, 2131558731);
        final TextView textView = (TextView) layoutview.findViewById(2131427802);
        textView.setVisibility(View.VISIBLE);
        textView.setText(mail);
        AppDialogs dialogs = new AppDialogs();
        layoutview.findViewById(2131427722)
                .setOnClickListener(dialogs.new InternetCheckListener(activity, mail, msg, alert));
        layoutview.findViewById(2131427723).setOnClickListener(
                dialogs.new ResetCancelListener(alert));
        alert.setContentView(layoutview);
        // Back presses and touches outside the dialog cannot close it, so only the send (once
        // online) and cancel buttons dismiss it.
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * The item order matters: LockTypeListener reads index 0 as Passcode and index 1 as Pattern.
     */
    public static void showLockTypeDialog(final TimeApplockSettingActivity activity) {
        final CharSequence[] items = new CharSequence[2];
        items[0] = "Passcode";
        items[1] = "Pattern";

        AlertDialog.Builder builder =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                        new AlertDialog.Builder(activity,
                                android.R.style.Theme_Material_Light_Dialog_Alert)
                        : new AlertDialog.Builder(activity);
        builder.setTitle("Select Lock Type");
        AppDialogs dialogs = new AppDialogs();
        builder.setItems(items, dialogs.new LockTypeListener(activity));
        builder.show();
    }

    /**
     * Reads the usage-stats app-op for this app's uid and package. Only MODE_ALLOWED counts as
     * granted; any other mode, such as ignored or default, returns false. Below Lollipop it always
     * returns true.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean hasUsageStatsAccess(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppOpsManager appOps = (AppOpsManager) context
                    .getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } else {
            return true;
        }
    }

    /**
     * Prompts the user and, on confirm, asks TimeListApplicationActivity to request usage access.
     */
    public static void showAppListDialog(final Activity activity) {
        final Dialog pdialog = new Dialog(activity, 2131558731);
        final View pview = activity.getLayoutInflater().inflate(2130903122, null);
        pdialog.setContentView(pview);

        AppDialogs dialogs = new AppDialogs();
        pview.findViewById(2131427722).setOnClickListener(
                dialogs.new OpenAppListListener(pdialog));
        // If showing throws (for example when the activity's window is no longer valid), the
        // exception is dropped and no dialog appears.
        try {
            pdialog.show();
        } catch (final Exception e) {
        }
    }

    /**
     * The welcome message cannot be dismissed by back or outside taps; only "Ok Got it" closes it,
     * and that stores addCount = 2.
     */
    public static void showWelcomeDialog(final Activity activity, final SharedPreferences.Editor editor) {
        AlertDialog.Builder builder =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                        new AlertDialog.Builder(activity,
                                android.R.style.Theme_Material_Light_Dialog_Alert)
                        : new AlertDialog.Builder(activity);
        builder.setTitle("Welcome! Read carefully.");
        builder.setIcon(2130837870);
        builder.setMessage(activity.getResources().getString(2131492938));
        AppDialogs dialogs = new AppDialogs();
        builder.setNeutralButton("Ok Got it", dialogs.new AddCountListener(editor));
        builder.setCancelable(false);
        // If the dialog cannot be shown, the app falls back to restarting TimeFirstActivity and
        // shows a toast; a failure during that fallback is also swallowed.
        try {
            builder.create().show();
        } catch (final Exception e) {
            try {
                final Intent i = new Intent(activity, TimeFirstActivity.class);
                // setFlags replaces any flags already on the intent, and addFlags then adds
                // CLEAR_TOP on top of NEW_TASK.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(i);
                Toast.makeText(activity, "Unexpected Exit occured",
                        Toast.LENGTH_LONG).show();
            } catch (final Exception ex) {
            }
        }
    }

    /**
     * Returns true as soon as any network reports the CONNECTED state. Example: Wi-Fi DISCONNECTED
     * and mobile CONNECTED gives true when the loop reaches mobile. It returns false when there
     * are no networks or none are connected.
     */
    public static boolean isNetworkConnected(final Context context) {
        final ConnectivityManager connectivityMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and newer each Network is looked up separately, and a null NetworkInfo
            // is skipped.
            Network[] networks = connectivityMgr.getAllNetworks();
            boolean connected = false;
            for (final Network network : networks) {
                NetworkInfo info = connectivityMgr.getNetworkInfo(network);
                if (info != null && info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    connected = true;
                    break;
                }
            }
            return connected;
        } else if (connectivityMgr != null) {
            // Older devices use the deprecated array API; a null array falls through to false.
            @SuppressWarnings("deprecation")
            NetworkInfo[] netInfos = connectivityMgr.getAllNetworkInfo();
            if (netInfos != null) {
                for (final NetworkInfo info : netInfos) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Makes sure locker1762/Pictures, Videos and Files exist under the app's internal files
     * directory. mkdirs also creates locker1762 when it is missing, and folders that already exist
     * are left as they are.
     */
    public static void createAppFolders(final Activity activity) {
        final File picturesFolder = new File(activity.getFilesDir() + "/locker1762/Pictures");
        if (!picturesFolder.exists()) {
            picturesFolder.mkdirs();
        }
        final File videosFolder = new File(activity.getFilesDir() + "/locker1762/Videos");
        if (!videosFolder.exists()) {
            videosFolder.mkdirs();
        }
        final File filesFolder = new File(activity.getFilesDir() + "/locker1762/Files");
        if (!filesFolder.exists()) {
            filesFolder.mkdirs();
        }
    }

    /* Listener classes */

    class DismissViewListener implements View.OnClickListener {
        private final Dialog dialog;
        DismissViewListener(Dialog dialog) { this.dialog = dialog; }
        @Override
        public void onClick(View v) { dialog.dismiss(); }
    }

    /**
     * Confirm handler for the hint dialog.
     */
    class HintConfirmListener implements View.OnClickListener {
        private final ToggleButton toggle;
        private final SharedPreferences.Editor editor;
        private final Dialog dialog;
        HintConfirmListener(ToggleButton toggle, SharedPreferences.Editor editor, Dialog dialog) {
            this.toggle = toggle;
            this.editor = editor;
            this.dialog = dialog;
        }
        @Override
        public void onClick(View v) {
            // forgetHintNew is set only when the toggle is checked, but showHinttNew is set to
            // false on every confirm. Example: unchecked toggle gives showHinttNew=false and
            // leaves forgetHintNew unchanged.
            if (toggle.isChecked()) {
                editor.putBoolean("forgetHintNew", true);
            }
            editor.putBoolean("showHinttNew", false);
            // commit writes synchronously, so the flags are stored before the dialog closes.
            editor.commit();
            dialog.dismiss();
        }
    }

    class ToggleListener implements View.OnClickListener {
        private final ToggleButton toggle;
        ToggleListener(ToggleButton toggle) { this.toggle = toggle; }
        @Override
        public void onClick(View v) { toggle.setChecked(!toggle.isChecked()); }
    }

    /**
     * Yes button of the rate dialog.
     */
    class RateYesListener implements DialogInterface.OnClickListener {
        private final SharedPreferences prefs;
        private final SharedPreferences.Editor editor;
        private final Activity activity;
        RateYesListener(SharedPreferences prefs, SharedPreferences.Editor editor, Activity activity) {
            this.prefs = prefs;
            this.editor = editor;
            this.activity = activity;
        }
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            dialog.dismiss();
            // The first Yes (yesCount 0) sets rateCount=2 and yesCount=1. Any later Yes (yesCount
            // at least 1) sets neverRate=true. In both cases the store page is opened afterwards.
            if (prefs.getInt("yesCount", 0) > 0) {
                editor.putBoolean("neverRate", true);
            } else {
                editor.putInt("rateCount", 2);
                editor.putInt("yesCount", 1);
            }
            editor.commit();
            // Opens the Play Store details page for this app's own package name through an
            // ACTION_VIEW intent.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                    + activity.getPackageName())));
        }
    }

    /**
     * Negative button of the rate dialog; it tracks its own noCount separately from yesCount.
     */
    class NeverRateListener implements DialogInterface.OnClickListener {
        private final SharedPreferences prefs;
        private final SharedPreferences.Editor editor;
        NeverRateListener(SharedPreferences prefs, SharedPreferences.Editor editor) {
            this.prefs = prefs;
            this.editor = editor;
        }
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            dialog.dismiss();
            // The first press (noCount 0) resets rateCount to 0 and sets noCount=1. A second press
            // sets neverRate=true.
            if (prefs.getInt("noCount", 0) > 0) {
                editor.putBoolean("neverRate", true);
            } else {
                editor.putInt("rateCount", 0);
                editor.putInt("noCount", 1);
            }
            editor.commit();
        }
    }

    /**
     * Send button of the internet dialog.
     */
    class InternetCheckListener implements View.OnClickListener {
        private final Activity activity;
        private final String mail;
        private final String msg;
        private final Dialog alert;
        InternetCheckListener(Activity activity, String mail, String msg, Dialog alert) {
            this.activity = activity;
            this.mail = mail;
            this.msg = msg;
            this.alert = alert;
        }
        @Override
        public void onClick(View v) {
            // The dialog is dismissed only after the send starts; when offline it stays open with
            // a toast so the user can retry.
            if (isNetworkConnected(activity)) {
                final SendMailTask sendMail = new SendMailTask(activity);
                // The mail text and message are passed to SendMailTask in that order.
                sendMail.execute(mail, msg);
                alert.dismiss();
            } else {
                Toast.makeText(activity, "Please connect to internet",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Cancel button of the internet dialog: it dismisses the dialog and then finishes the
     * TimeResetActivity held in the static instance, if one is set. Any exception is ignored.
     */
    class ResetCancelListener implements View.OnClickListener {
        private final Dialog alert;
        ResetCancelListener(Dialog alert) { this.alert = alert; }
        @Override
        public void onClick(View v) {
            alert.dismiss();
            try {
                if (TimeResetActivity.instance != null) {
                    TimeResetActivity.instance.finish();
                }
            } catch (final Exception e) {}
        }
    }

    /**
     * Stores addCount = 2 when the welcome dialog is acknowledged.
     */
    class AddCountListener implements DialogInterface.OnClickListener {
        private final SharedPreferences.Editor editor;
        AddCountListener(SharedPreferences.Editor editor) { this.editor = editor; }
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            dialog.dismiss();
            editor.putInt("addCount", 2);
            editor.commit();
        }
    }

    /**
     * TimeListApplicationActivity.instance must be set when this is clicked, since it is
     * dereferenced directly after the dismiss.
     */
    class OpenAppListListener implements View.OnClickListener {
        private final Dialog pdialog;
        OpenAppListListener(Dialog pdialog) { this.pdialog = pdialog; }
        @Override
        public void onClick(View v) {
            pdialog.dismiss();
            TimeListApplicationActivity.instance.requestUsageAccess();
        }
    }

    /**
     * Index 0 (Passcode) starts passcode setup only while a pattern lock is in place; otherwise it
     * toasts that a passcode is already set. Index 1 (Pattern) starts pattern setup only when the
     * current lock is not a pattern. Any other index does nothing.
     */
    class LockTypeListener implements DialogInterface.OnClickListener {
        private final TimeApplockSettingActivity activity;
        LockTypeListener(TimeApplockSettingActivity activity) { this.activity = activity; }
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
                case 0:
                    if (activity.isPatternLock()) {
                        activity.startPasscodeSetup();
                    } else {
                        ToastHelper.showToast(activity, "Passcode Already set");
                    }
                    break;
                case 1:
                    if (activity.isPatternLock()) {
                        ToastHelper.showToast(activity, "Pattern lock Already set");
                    } else {
                        activity.startPatternSetup();
                    }
                    break;
            }
        }
    }
}
