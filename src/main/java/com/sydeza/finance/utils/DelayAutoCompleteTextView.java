/*
 * Delays the widget's filtering through a main-thread Handler. Each text change shows the loading
 * view, hides the other view and queues a single delayed message. When the message fires, the
 * inherited filtering runs, and onFilterComplete swaps the two views back. Callers set the two
 * views and the edit listener after construction; either may stay unset.
 */
package com.sydeza.finance.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * An AutoCompleteTextView that filters only after typing has paused, showing a loading indicator
 * (in place of another view) until the filter has answered.
 */
public class DelayAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    private static final int MESSAGE_TEXT_CHANGED = 100;
    /**
     * The delay is in milliseconds: text typed at 0 and again at 300 is filtered once, at 800.
     */
    private static final int AUTOCOMPLETE_DELAY = 500;

    private View mLoadingIndicator;
    private View mOtherView;
    private DelayAutoCompleteTextViewListener mListener;

    // Each keystroke replaces the pending message, so only the last text is filtered.
    private final Handler mHandler = new Handler(Looper.getMainLooper(), msg -> {
        // This calls the superclass filtering directly; calling this.performFiltering would queue
        // the message again instead of filtering.
        DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        return true;
    });

    public interface DelayAutoCompleteTextViewListener {
        void onAutoCompleteTextViewEdit(int id);
    }

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadingIndicator(View progressBar, View otherView) {
        mLoadingIndicator = progressBar;
        mOtherView = otherView;
    }

    public void setListener(DelayAutoCompleteTextViewListener listener) {
        mListener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The listener fires on every text change with this view's id, so one listener can tell
        // several fields apart.
        if (mListener != null)
            mListener.onAutoCompleteTextViewEdit(getId());
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        showLoading(true);
        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        // keyCode travels in arg1 and the text in obj, which the handler reads back unchanged.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, keyCode, 0, text), AUTOCOMPLETE_DELAY);
    }

    @Override
    public void onFilterComplete(int count) {
        showLoading(false);
        super.onFilterComplete(count);
    }

    private void showLoading(boolean loading) {
        // Either view may be null; a null one is skipped.
        if (mLoadingIndicator != null)
            mLoadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (mOtherView != null)
            mOtherView.setVisibility(loading ? View.GONE : View.VISIBLE);
    }
}
