package com.synonia.tab;

import java.util.LinkedList;

/**
 * Maintains queue of dialogs to be shown and only shows one at a time
 */
public enum DialogQueue {
    /**
     * Single app-wide queue. The head is the dialog showing or next to show, and it is removed
     * only on dismissal.
     */
    INSTANCE;

    private LinkedList<BaseDialogFragment> queue = new LinkedList<>();

    private DialogShowListener listener;
    private boolean started = false;
    private boolean dialogShowing = false;
    private boolean clearPending = false;

    /**
     * Loads next dialog if queue is not empty, or does nothing on empty queue
     */
    private void showNextDialog() {
        if (queue.size() > 0) {

            dialogShowing = true;

            listener.showDialog(queue.getFirst());
        }
    }

    /**
     * Clears the queue, or defers clearing until the showing dialog is dismissed.
     */
    public void clearQueue() {

        if (!dialogShowing) {
            queue.clear();
            clearPending = false;
        } else {
            clearPending = true;
        }
    }

    public BaseDialogFragment getCurrentDialog() {
        if (dialogShowing && !queue.isEmpty()) {
            return queue.getFirst();
        }
        return null;
    }

    /**
     * Sets dialog to dismissed state and shows next one in queue if started, has queue items and not cleared
     */
    public void onDialogDismissed(boolean byUser, boolean keepInQueue) {

        // A deferred clear takes precedence and shows nothing further. A non-user dismissal with
        // keepInQueue set leaves the head in place, so it shows again on the next start.
        dialogShowing = false;
        if (clearPending) {
            clearQueue();
        } else if (byUser || !keepInQueue) {
            if (queue.size() > 0) {
                queue.remove();
            }
            if (started) {
                showNextDialog();
            }
        }
    }

    public void stopQueue() {
        started = false;
    }

    public void enqueue(BaseDialogFragment dialogFragment) {
        queue.add(dialogFragment);
        // While a dialog is showing, new ones wait. They appear one at a time as each is
        // dismissed.
        if (started && !dialogShowing) {
            showNextDialog();
        }
    }

    /**
     * Should be called when Activity resumes, looks for these states if there are items in the queue it shows the current one
     */
    public void startQueue(DialogShowListener listener) {

        this.listener = listener;

        // Repeat starts only swap the listener, so a showing dialog is not shown twice.
        if (started) return;

        started = true;
        showNextDialog();
    }

    public interface DialogShowListener {
        void showDialog(BaseDialogFragment dialog);
    }

}
