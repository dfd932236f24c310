/*
 * A title-less dialog that asks for one text value, prefilled by default with an email from the
 * current account, and reveals itself with a circular animation once shown. Pressing OK sends the
 * trimmed, non-empty text to the callback and then disables the field and shows a progress bar.
 * The caller either dismisses the dialog or calls showInputError, which re-enables the field.
 * Cancel hides the keyboard and dismisses. All views are built during construction, so the setters
 * work any time after that.
 */
package pro.theboard.common.custom_views.dialogs;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.sydalio.android.Sydalio;
import com.lapioworks.cards.R;

import pro.theboard.storage.Account;
import pro.theboard.utils.KeyboardUtil;

public class FieldConfirmDialog extends Dialog implements View.OnClickListener {

    private TextView title;
    private TextView description;
    private EditText replyView;
    private TextInputLayout replyInputLayout;
    private View progressBar;
    private OnReplyConfirmation confirmationCallback;
    /**
     * Read by createPopUpView during construction; only the boolean constructor can turn the
     * prefill off.
     */
    private boolean isNeedFillReplyField = true;

    public FieldConfirmDialog(Context context) {
        super(context);
        initDialog();
    }

    public FieldConfirmDialog(Context context, int themeResId) {
        super(context, themeResId);
        initDialog();
    }

    public FieldConfirmDialog(Context context, boolean isNeedFillReplyField) {
        super(context);
        // Must be assigned before initDialog, because that call builds the view and decides
        // whether to prefill it.
        this.isNeedFillReplyField = isNeedFillReplyField;
        initDialog();
    }

    protected FieldConfirmDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initDialog();
    }

    public void setTitle(String strTitle) {
        Sydalio.setText(title, strTitle);
    }

    public void setDescription(String strDesc) {
        Sydalio.setText(description, strDesc);
    }

    private void initDialog() {
        // Android requires window features to be requested before any content is added, so this
        // comes before addContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        addContentView(createPopUpView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The reveal waits for the show event, because the root view has no size before the window
        // is shown.
        setOnShowListener(dialog -> animateShowing());
    }

    private void animateShowing() {
        // The whole window root is animated; the reply field serves only as a way to reach it.
        View orangeCircle = replyView.getRootView();

        // The circle grows from the centre of the root view, from a radius of 20 px to the root's
        // height.
        Animator orangeAnim = ViewAnimationUtils.createCircularReveal(orangeCircle,
                (int) orangeCircle.getWidth() / 2,
                (int) orangeCircle.getHeight() / 2,
                20, orangeCircle.getHeight());

        orangeAnim.setDuration(200);
        orangeAnim.start();
    }

    private View createPopUpView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with no parent; layout params are supplied instead by addContentView.
        View dialogView = inflater.inflate(R.layout.dialog_confirm_user_data, null);

        replyView = dialogView.findViewById(R.id.replyView);

        title = dialogView.findViewById(android.support.v4.R.id.title);
        description = dialogView.findViewById(pro.theboard.hyvinka.R.id.description);

        replyInputLayout = dialogView.findViewById(pro.theboard.hyvinka.R.id.emailInputLayout);
        progressBar = dialogView.findViewById(pro.theboard.hyvinka.R.id.progressBar);

        View confirm = dialogView.findViewById(R.id.okButton);
        confirm.setOnClickListener(FieldConfirmDialog.this);

        dialogView.findViewById(R.id.cancelButton)
                .setOnClickListener(FieldConfirmDialog.this);

        // Logged-in users get their account email; everyone else gets the account's feedback
        // email.
        if (isNeedFillReplyField) {
            if (Account.getUserProfile().getUserStatusInSystem() == Account.UserLogStatus.LOG_IN) {
                String email = Account.getCurrentAcount().getEmail();
                Sydalio.setText(replyView, email);
            } else {
                String feededbackEmail = Account.getCurrentAcount().getFeedbackEmail();
                Sydalio.setText(replyView, feededbackEmail);
            }
        }

        return dialogView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.okButton:
                confirmReply();
                break;

            case R.id.cancelButton:
                KeyboardUtil.hideKeyBoard(replyView, getContext());
                dismiss();
                break;
        }
    }

    private void confirmReply() {
        // The text is trimmed, so input that is only whitespace counts as empty, and the dialog
        // then stays open without any feedback.
        String reply = replyView.getText().toString().trim();

        if (!TextUtils.isEmpty(reply)) {
            if (confirmationCallback != null) {
                // The field stays disabled and the progress bar visible until the callback's owner
                // calls showInputError or dismisses the dialog.
                replyView.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                confirmationCallback.onReplyConfirmation(reply);
            } else {
                // With no callback set, OK simply closes the dialog and the entered value is
                // dropped.
                dismiss();
            }
        }
    }

    public void setConfirmationCallback(OnReplyConfirmation confirmationCallback) {
        this.confirmationCallback = confirmationCallback;
    }

    public void setHint(String strHint) {
        replyInputLayout.setHint(strHint);
    }

    public void showInputError(String error) {
        // Undoes the busy state set by confirmReply before showing the error under the field.
        replyView.setEnabled(true);
        progressBar.setVisibility(View.INVISIBLE);
        replyInputLayout.setError(error);
    }

    public void setInputType(int inputType) {
        replyView.setInputType(inputType);
    }

    public interface OnReplyConfirmation {
        void onReplyConfirmation(String replyValue);
    }
}
