/*
 * Inflates the three buttons, checks the one at the given position and gives each a listener
 * carrying its index; a tap closes the dialog, then hands that index to the hosting activity.
 */
package timer.lock.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;

/**
 * Offers the face-down target: 0 none, 1 an app, 2 a URL. The "position" argument checks the
 * current choice; a tap reports the choice to the activity through RadioChoiceListener.
 */
public class RadioChoiceDialog extends DialogFragment {

	public interface RadioChoiceListener {
		void onOptionSelected(int choice);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.dialog_radio_choice, container, false);
		// Without arguments or the key, choice 0 is checked; a value outside 0 to 2 leaves all
		// three unchecked.
		int position = getArguments() == null ? 0 : getArguments().getInt("position", 0);
		// A button's index in this array is the choice number it reports.
		int[] ids = { R.id.choiceNone, R.id.choiceApp, R.id.choiceUrl };
		for (int i = 0; i < ids.length; i++) {
			RadioButton button = (RadioButton) view.findViewById(ids[i]);
			button.setChecked(i == position);
			button.setOnClickListener(new ChoiceClickListener(i));
		}
		return view;
	}

	class ChoiceClickListener implements View.OnClickListener {
		private final int choice;

		ChoiceClickListener(int choice) {
			this.choice = choice;
		}

		@Override
		public void onClick(View v) {
			// The hosting activity must implement RadioChoiceListener, or this cast throws
			// ClassCastException.
			RadioChoiceListener listener = (RadioChoiceListener) getActivity();
			dismiss();
			listener.onOptionSelected(choice);
		}
	}
}
