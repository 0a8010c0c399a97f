package timer.lock.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

class EmailSaveClickListener implements View.OnClickListener {
    EmailSaveClickListener(TimeSetEmailActivity activity) {
        this.emailActivity = activity;
    }

    @Override
    public void onClick(View view) {
        String email = emailActivity.emailInput.getText().toString().trim();
        if (email.length() < 1 || !emailActivity.isValidEmail(email)) {
            Toast.makeText(emailActivity.getApplicationContext(), "Please enter valid mail address", Toast.LENGTH_LONG).show();
            return;
        }
        
        emailActivity.prefsEditor.putString("regEmail", email);
        emailActivity.prefsEditor.commit();
        emailActivity.setResult(Activity.RESULT_OK);
        emailActivity.finish();
    }

    final TimeSetEmailActivity emailActivity;
}
