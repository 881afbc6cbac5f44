package com.dradania.gshockplus.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dradania.gshockplus.R;

/**
 * Displays {@link AlertDialog}
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Every instance is shown under this one fixed tag, so the fragment manager holds at most one
     * findable AlertDialogFragment, and deleteDialogFragment can locate it.
     */
    private static final String TAG = AlertDialogFragment.class.getSimpleName();

    private static final String MESSAGE_ID = "message_id";
    private static final String MESSAGE_STR = "message_str";
    private static final String HAS_NEGATIVE_BUTTON = "has_negative_button";
    private static final String DIALOG_NUMBER = "dialog_number";

    /** callback */
    private ICallback mCallback = null;
    private IDismissListener mDismissListener = null;

    /**
     * Creates a new instance of {@link AlertDialogFragment}
     * 
     * @param aMessageId the resource ID of the message to be displayed.
     * @param aHasNegativeButton displays negative button if true
     * @param aDialogNumber the dialog number. The value passed to
     *                      {@link ICallback#onClickPositiveButton(int)} and {@link IDismissListener#onDismiss(int)}
     * @return new instance
     */
    public static AlertDialogFragment newInstance(final int aMessageId,
            final boolean aHasNegativeButton, final int aDialogNumber) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(MESSAGE_ID, aMessageId);
        args.putBoolean(HAS_NEGATIVE_BUTTON, aHasNegativeButton);
        args.putInt(DIALOG_NUMBER, aDialogNumber);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Creates a new instance of {@link AlertDialogFragment}
     * 
     * @param aMessage message to be displayed.
     * @param aHasNegativeButton displays negative button if true
     * @param aDialogNumber the dialog number. The value passed to
     *                      {@link ICallback#onClickPositiveButton(int)} and {@link IDismissListener#onDismiss(int)}
     * @return new instance
     */
    public static AlertDialogFragment newInstance(final String aMessage,
            final boolean aHasNegativeButton, final int aDialogNumber) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE_STR, aMessage);
        args.putBoolean(HAS_NEGATIVE_BUTTON, aHasNegativeButton);
        args.putInt(DIALOG_NUMBER, aDialogNumber);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Listeners come only from the hosting activity. Each is reset to null when the activity does
     * not implement it, so an earlier host is never called after re-attachment.
     */
    @Override
    public void onAttach(final Activity aActivity) {
        super.onAttach(aActivity);

        // callback
        if (aActivity instanceof ICallback) {
            mCallback = (ICallback) aActivity;
        } else {
            mCallback = null;
        }
        if (aActivity instanceof IDismissListener) {
            mDismissListener = (IDismissListener) aActivity;
        } else {
            mDismissListener = null;
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle aSavedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        boolean hasNegativeButton = false;

        Bundle args = getArguments();
        if (args != null) {
            int msgId = args.getInt(MESSAGE_ID);
            // A zero resource ID means the message was not given as a resource. The string factory
            // never stores MESSAGE_ID, so getInt returns 0 and the string is used instead. If
            // neither is present, the dialog has no message.
            if (msgId != 0) {
                dialogBuilder.setMessage(msgId);
            } else {
                String msg = args.getString(MESSAGE_STR);
                if (msg != null) {
                    dialogBuilder.setMessage(msg);
                }
            }
            hasNegativeButton = args.getBoolean(HAS_NEGATIVE_BUTTON);
        }
        // The dialog number defaults to 0 without arguments. It is captured as a final here so the
        // click listener reports the same number onDismiss would.
        final int dialogNumber = (args == null) ? 0 : args.getInt(DIALOG_NUMBER);
        // The positive button reads "yes" when paired with a negative button and "ok" when it
        // stands alone.
        dialogBuilder.setPositiveButton((hasNegativeButton) ? R.string.yes : R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface aDialog, final int aWhich) {
                if (mCallback != null) {
                    // The callback runs before dismiss(), while the fragment is still attached.
                    mCallback.onClickPositiveButton(dialogNumber);
                }
                // do not notify the dismiss listener after the positive button
                mDismissListener = null;
                dismiss();
            }
        });

        if (hasNegativeButton) {
            dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface aDialog, final int aWhich) {
                    dismiss();
                }
            });
        }
        return dialogBuilder.create();
    }

    /**
     * Ignores the given tag and shows the dialog with the fixed tag.
     * 
     * @param aManager fragment manager
     * @param aTag tag (ignored)
     */
    @Override
    @Deprecated
    public final void show(final FragmentManager aManager, final String aTag) {
        // This method is final so no subclass can show under a tag that deleteDialogFragment would
        // not find.
        show(aManager);
    }

    /**
     * show dialog.
     * 
     * @param aManager FragmentManager
     */
    public void show(final FragmentManager aManager) {
        // delete because of prevention of double display of dialog
        AlertDialogFragment.deleteDialogFragment(aManager);
        super.show(aManager, TAG);
    }

    /**
     * delete dialog.
     */
    public static void deleteDialogFragment(final FragmentManager aFragmentManager) {
        // This cast requires the fixed TAG to be used only by AlertDialogFragment. Any other
        // fragment type under that tag throws ClassCastException.
        AlertDialogFragment prev = (AlertDialogFragment) aFragmentManager.findFragmentByTag(TAG);
        if (prev != null) {
            Dialog dialog = prev.getDialog();
            if (dialog != null && dialog.isShowing()) {
                // dismiss directly rather than removing it through a fragment transaction
                prev.dismiss();
            }
        }
    }

    @Override
    public void onCancel(final DialogInterface aDialog) {
        super.onCancel(aDialog);
        // dialog is closed if back key pressed
        dismiss();
    }

    @Override
    public void onDismiss(final DialogInterface aDialogInterface) {
        // The listener is cleared after firing, so it is notified at most once. Because the
        // positive button nulls it first, only the negative button, back key or an external
        // dismiss reach it.
        if (mDismissListener != null) {
            Bundle args = getArguments();
            int dialogNumber = (args == null) ? 0 : args.getInt(DIALOG_NUMBER);
            mDismissListener.onDismiss(dialogNumber);
            mDismissListener = null;
        }
        super.onDismiss(aDialogInterface);
    }

    @Override
    public void onDestroyView() {
        // the dialog is dismissed by view teardown, not by the user; onAttach sets the listener again
        mDismissListener = null;
        super.onDestroyView();
    }

    /** callback */
    public interface ICallback {

        /**
         * called when positive button is pressed
         */
        void onClickPositiveButton(int aDialogNumber);
    }

    /** dismiss listener */
    public interface IDismissListener {
        /**
         * called when dialog is dismissed.
         */
        void onDismiss(int aDialogNumber);
    }
}
