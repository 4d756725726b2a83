/*
 * Collects or checks a security question and answer for password recovery, in one of two modes
 * chosen at construction. In set mode both inputs are shown and prefilled from Prefs, and a valid
 * pair is saved with the recovery flag before the activity finishes. In any other mode the saved
 * question is shown, and the typed answer is compared with the saved one; a match opens
 * ChangePasswordActivity. The Done menu item and the keyboard action on the answer field both
 * route to submit, while Back and Up close without saving.
 */
package com.ralrovo.acr.fragments;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrovo.acr.R;
import com.ralrovo.acr.activities.ChangePasswordActivity;
import com.ralrovo.acr.enums.FragmentTypes;
import com.ralrovo.acr.utils.Prefs;

public class PassRecoveryFragment extends CustomFragment {

    /**
     * Fixed per instance: only SET_PASSWORD_RECOVERY selects set mode, and every other value means
     * verify mode.
     */
    private final FragmentTypes fragmentType;
    private EditText answerInput;
    private EditText questionInput;

    /**
     * Defaults to verify mode.
     */
    public PassRecoveryFragment(Activity activity){
        super(activity);
        fragmentType = FragmentTypes.PASSWORD_RECOVERY;
    }

    public PassRecoveryFragment(Activity activity, FragmentTypes fragmentType){
        super(activity);
        this.fragmentType = fragmentType;
    }

    /**
     * Hides the keyboard first, then finishes the host activity without saving or checking
     * anything.
     */
    private void close() {
        hideKeyboard(answerInput);
        getActivity().finish();
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Matches action id 100, a bare Enter (IME_NULL) or Done. Returning true consumes the
        // event even on a key-up, so nothing else handles it.
        if (actionId == 100 || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
            // A hardware Enter reports both its key down and its key up; only the down submits.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                submit();
            return true;
        }
        return false;
    }

    private boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
        // Back pressed while the answer field has focus closes the screen directly.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            close();
            return true;
        }
        return false;
    }

    /**
     * Checks the question first, then the answer, and stops at the first failure with an error and
     * focus on that field. A three-character question such as "abc" fails, while "abcd" passes.
     */
    private void saveRecovery() {
        String question = questionInput.getText().toString();
        if (TextUtils.isEmpty(question)) {
            questionInput.setError(getResources().getString(R.string.enter_password_question));
            questionInput.requestFocus();
            return;
        }
        if(question.length() < 4) {
            questionInput.setError(getResources().getString(R.string.question_minimum_characters));
            questionInput.requestFocus();
            return;
        }

        String answer = answerInput.getText().toString();
        if (TextUtils.isEmpty(answer)) {
            answerInput.setError(getResources().getString(R.string.enter_password_answer));
            answerInput.requestFocus();
            return;
        }
        if(answer.length() < 4) {
            answerInput.setError(getResources().getString(R.string.answer_minimum_characters));
            answerInput.requestFocus();
            return;
        }

        // The answer is stored exactly as typed, which is what verifyAnswer compares against.
        // close runs only after all three writes.
        Prefs.putString(getContext(), "PREF_SECURITY_QUESTION", question);
        Prefs.putString(getContext(), "PREF_SECURITY_ANSWER", answer);
        Prefs.putBoolean(getContext(), "PREF_PASSWORD_RECOVERY_ENABLE", true);
        close();
    }

    private void submit() {
        // questionInput is bound only in set mode, and set mode is the only one routed to
        // saveRecovery.
        if(fragmentType == FragmentTypes.SET_PASSWORD_RECOVERY){
            saveRecovery();
        }else{
            verifyAnswer();
        }
    }

    @Override
    protected void setupViews(View rootView) {
        initViews(rootView);
        // Only the answer field gets the editor and key listeners, so the editor action on the
        // question field does not submit.
        answerInput.setOnEditorActionListener(this::onEditorAction);
        answerInput.setFocusableInTouchMode(true);
        answerInput.setOnKeyListener(this::onKey);
    }

    private void initViews(View rootView) {
        answerInput = rootView.findViewById(R.id.etv_pin_ans);
        TextView questionMessageText = rootView.findViewById(R.id.tv_msg_ans);
        if(fragmentType == FragmentTypes.SET_PASSWORD_RECOVERY){
            questionInput = rootView.findViewById(R.id.etv_pin);
            TextView questionText = rootView.findViewById(R.id.tv_msg);
            questionInput.setVisibility(View.VISIBLE);
            questionText.setVisibility(View.VISIBLE);

            // An empty saved value leaves the matching field as it was laid out.
            String question = Prefs.getString(getContext(), "PREF_SECURITY_QUESTION", "");
            String answer = Prefs.getString(getContext(), "PREF_SECURITY_ANSWER", "");
            if(!TextUtils.isEmpty(question)){
                questionInput.setText(question);
                questionInput.setSelection(question.length());
            }
            if(!TextUtils.isEmpty(answer)) answerInput.setText(answer);

            // Focus ends on the question with the cursor after its text, whether or not it was
            // prefilled.
            questionInput.requestFocus();
            questionInput.setSelection(questionInput.length());
        }else{
            String question = Prefs.getString(getContext(), "PREF_SECURITY_QUESTION", "");
            // In verify mode the saved question is shown as the label, which is empty when nothing
            // was saved.
            questionMessageText.setText(question + "");
            answerInput.requestFocus();
            answerInput.setSelection(answerInput.length());
        }
    }

    @Override
    public void onCreateMenu(Menu menu, MenuInflater inflater) {
        super.onCreateMenu(menu, inflater);
        inflater.inflate(R.menu.cml_change_password, menu);
        // The inflated next item is retitled Done, because here it submits rather than advances.
        menu.findItem(R.id.menu_next).setTitle(getResources().getString(R.string.done));
    }

    @Override
    public boolean onMenuItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_next: {
                // menu_next submits and then still returns the superclass result; only Home
                // reports the item as consumed here.
                submit();
                break;
            }
            case android.R.id.home: {
                close();
                return true;
            }
        }
        return super.onMenuItemSelected(menuItem);
    }

    /**
     * Runs the same emptiness and four-character checks as saveRecovery but leaves focus where it
     * is. It then requires a case-sensitive exact match with the saved answer.
     */
    private void verifyAnswer() {
        String answer = answerInput.getText().toString();
        if (TextUtils.isEmpty(answer)) {
            answerInput.setError(getResources().getString(R.string.enter_password_answer));
            return;
        }
        if(answer.length() < 4) {
            answerInput.setError(getResources().getString(R.string.answer_minimum_characters));
            return;
        }

        String savedAnswer = Prefs.getString(getContext(), "PREF_SECURITY_ANSWER","");
        if(!answer.equals(savedAnswer)){
            answerInput.setError(getResources().getString(R.string.wrong_answer));
            return;
        }

        hideKeyboard(answerInput);
        startIntent(new Intent(getContext(), ChangePasswordActivity.class));
        // finishAffinity closes this activity and those below it in the task with the same
        // affinity, so Back from ChangePasswordActivity does not return here.
        getActivity().finishAffinity();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_password_recovery;
    }


}
