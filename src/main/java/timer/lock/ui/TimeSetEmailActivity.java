/*
 * Lets the user type or pick an email address. The field is prefilled from the device accounts or
 * from the saved "regEmail" preference. Account names that match the platform email pattern are
 * deduplicated, listed, and copied into the field when tapped. When no account qualifies, or when
 * the screen is launched with fromReset true, the saved address is used instead, but only if it is
 * longer than two characters. The back and save buttons get listeners built with this activity,
 * and an editor for the default shared preferences is kept in prefsEditor.
 */
package timer.lock.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import velrezo.applock.AppLockUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class TimeSetEmailActivity extends Activity {
    
    EditText emailInput;
    SharedPreferences.Editor prefsEditor;
    boolean fromReset;
    
    final boolean isValidEmail(String target) {
        String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(target);

        return matcher.matches();

    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
            // Keeps the soft keyboard hidden when the window first appears.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // Absent extra means false, so accounts take precedence over the saved address.
        fromReset = getIntent().getBooleanExtra("fromReset", false);
        
        setContentView(R.layout.activity_set_email);
        
        // Ad loading errors are swallowed so the rest of the screen still sets up.
        try {
            AdRequest request = new AdRequest.Builder().build();
            AdView adView =(AdView)findViewById(R.id.adView);
            adView.loadAd(request);
        } catch (Exception e) {
        }
        
        ((ImageButton)findViewById(R.id.back_button)).setOnClickListener(new EmailBackClickListener(this));
        ((ImageButton)findViewById(R.id.save_button)).setOnClickListener(new EmailSaveClickListener(this));
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();
        
        ((TextView)findViewById(R.id.list_status_text)).setTypeface(AppLockUtils.typeface);
        ((TextView)findViewById(R.id.title_button)).setTypeface(AppLockUtils.typeface);
        ((TextView)findViewById(R.id.help_selected_apps_title)).setTypeface(AppLockUtils.typeface);
        
        
        emailInput = (EditText)findViewById(R.id.email_input_text);
        
        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(getApplicationContext()).getAccounts();
        ArrayList emails = new ArrayList();
        for (Account account : accounts) {
            // Only account names that are complete email addresses are kept.
            if(emailPattern.matcher(account.name).matches()) {
                emails.add(account.name);
            }
        }
        // Copying through a HashSet removes duplicate names but loses the account order. The first
        // entry used below is therefore whichever one the set yields first.
        HashSet hs = new HashSet(emails);
        emails.clear();
        emails.addAll(hs);
        ListView emailListView = (ListView)findViewById(R.id.list_view);
        if(emails.isEmpty()) {
            // The length check treats both the empty default and saved values of one or two
            // characters as absent.
            if(prefs.getString("regEmail", "").length() > 2) {
                emailInput.setText(prefs.getString("regEmail", ""));
            }
            emailListView.setVisibility(View.GONE);
            findViewById(R.id.help_selected_apps_title).setVisibility(View.GONE);
        } else {
            
            // A normal launch prefills the first account, while a reset launch prefers the saved
            // address and leaves the field empty if that is too short.
            if(!fromReset) {
                emailInput.setText((String)emails.get(0));
            } else {
                if(prefs.getString("regEmail", "").length() > 2) {
                    emailInput.setText(prefs.getString("regEmail", ""));
                }
            }
            // The adapter and the click listener share the same list, so a clicked position
            // indexes the same entry in both.
            emailListView.setAdapter(new ArrayAdapter(getApplicationContext(), R.layout.list_item_text_only,emails));
            emailListView.setOnItemClickListener(new EmailItemClickListener(emails));
        }
        
    }
    
    class EmailItemClickListener implements AdapterView.OnItemClickListener {

        private final ArrayList emails;
        
        EmailItemClickListener(ArrayList emails) {
            this.emails = emails;
        }
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            
            emailInput.setText((String)emails.get(position));
            
        }
        
    }
    
    /**
     * Both onCreateView overrides only delegate to the superclass.
     */
    @Override
    public View onCreateView(View parent, String name, Context context,
            AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

}
