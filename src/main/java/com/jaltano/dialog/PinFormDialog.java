/*
 * A PIN entry dialog that mirrors a hidden EditText into a row of dot cells, one per count read
 * from resources, inflated in onCreate. Each text change restyles every cell: typed positions show
 * their character, or with greyDots show it briefly and turn into a filled dot after 800 ms; the
 * next position gets the larger outer dot; later positions stay small dots. When the length
 * reaches pinLength the listener gets the code, a progress bar appears and the paste view hides,
 * while the dialog stays open. The shared Handler holds only the delayed masking posts and is
 * emptied on each change and in onStop.
 */
package com.jaltano.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.jaltano.util.AppUtils;
import com.jaltano.view.DiyFontTextView;

import java.util.ArrayList;
import java.util.List;

import one.big.R;

public class PinFormDialog extends Dialog implements View.OnClickListener {

  /**
   * Holds the real input; the cells only display its content.
   */
  @BindView(R.id.ghost_edit_text) EditText ghostEt;

  @BindView(R.id.title) TextView title;

  @BindView(R.id.close) View close;

  @BindView(R.id.pin_text_container) LinearLayout pinTextContainer;

  @BindView(R.id.bottom_text) TextView bottomTv;

  @BindView(R.id.loading_progress) ProgressBar loadingProgress;

  /**
   * Its tag holds the string that a tap writes into ghostEt.
   */
  @BindView(R.id.paste) View paste;

  /**
   * One holder per position in display order; cell i shows character i of the text.
   */
  private List<PinCellHolder> pinCells;

  /**
   * The listener may be null; then neither a full PIN nor a bottom-text tap is reported.
   */
  protected PinFormDialog(Context context, PinFormListener listener) {
    super(context, R.style.PXNFormDialogTheme);
    this.listener = listener;
  }

  private int pinLength;

  private int outerDotSize;
  private int innerDotSize;

  private PinFormListener listener;

  private String titleText;
  /**
   * Spanned so it can carry styling; tapping the bottom text calls onBottomTextClick.
   */
  private Spanned bottomHint;

  /**
   * When true, later cells use the grey inner drawable and each new character is masked after a
   * delay; when false, typed characters stay visible.
   */
  private boolean greyDots;

  /**
   * Read once in onCreate; when false the window gets no dimming.
   */
  private boolean dimBackground;

  private Handler handler;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.view_pin_code_form);
    ButterKnife.bind(this);
    handler = new Handler();

    WindowManager.LayoutParams params = getWindow().getAttributes();
    if (!dimBackground) {
      params.dimAmount = 0;
    }
    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    getWindow().setAttributes(params);

    // Touches outside the dialog do not dismiss it, so the close view is the in-dialog way out.
    setCanceledOnTouchOutside(false);

    pinCells = new ArrayList<>();

    // This count sets both the number of cells and the length that completes the PIN.
    pinLength = getContext().getResources().getInteger(R.integer.ga_verify_text_count);
    // The outer dot is 14 dp against 12 dp for inner dots, so the current cell stands out.
    outerDotSize = AppUtils.dpToPx(getContext(), 14);
    innerDotSize = AppUtils.dpToPx(getContext(), 12);

    // titleText and bottomHint are applied once here.
    title.setText(titleText);
    bottomTv.setText(bottomHint);

    close.setOnClickListener(this);
    bottomTv.setOnClickListener(this);
    paste.setOnClickListener(this);

    for (int i = 0; i < pinLength; i++) {
      final PinCellHolder holder = new PinCellHolder();
      // Inflated against the container for its layout params but not attached; addView below
      // attaches it.
      View itemView =
          getLayoutInflater().inflate(R.layout.view_pin_code_text, pinTextContainer, false);

      holder.dot = itemView.findViewById(R.id.dot);
      holder.text = itemView.findViewById(R.id.text);

      holder.text.setVisibility(View.GONE);
      holder.dot.setVisibility(View.VISIBLE);
      // The initial look matches the empty-text state below: first cell outer, the rest inner.
      if (i == 0) {
        setDotStyle(holder.dot, R.drawable.bg_ga_verify_dot_outer, outerDotSize);
      } else {
        if (greyDots) {
          setDotStyle(holder.dot, R.drawable.bg_ga_verify_dot_inner_grey, innerDotSize);
        } else {
          setDotStyle(holder.dot, R.drawable.bg_ga_verify_dot_inner, innerDotSize);
        }
      }

      pinCells.add(holder);

      pinTextContainer.addView(itemView);
    }

    pinTextContainer.setOnClickListener(this);

    ghostEt.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override public void onTextChanged(CharSequence content, int start, int before, int count) {
        // A nonzero before means characters were removed or replaced, so the last character is not
        // revealed; deleting "123" to "12" just leaves cell 1 as a dot.
        boolean isDelete = before > 0;
        // Pending masking posts are dropped; the loop restyles every cell, so a cancelled reveal
        // still ends masked.
        handler.removeCallbacksAndMessages(null);
        final int contentLen  = content.length();
        if (contentLen > 0) {
          int cellsLen = pinCells.size();
          for (int i = 0; i < cellsLen; i++) {
            final PinCellHolder holder = pinCells.get(i);
            if (i < contentLen) {
              if (greyDots) {
                // With greyDots, typing "7" after "12" gives "127": cell 2 shows "7" for 800 ms,
                // cells 0 and 1 are dots, cell 3 is outer and the rest grey.
                if (i == contentLen - 1 && !isDelete) {
                  // Briefly show the newly typed character before masking it with a dot
                  holder.dot.setVisibility(View.GONE);
                  holder.text.setText(String.valueOf(content.charAt(i)));
                  holder.text.setVisibility(View.VISIBLE);
                  // The runnable captures this holder and switches it to a filled inner dot once
                  // the delay passes.
                  handler.postDelayed(new Runnable() {
                    @Override public void run() {
                      holder.text.setVisibility(View.GONE);
                      holder.dot.setVisibility(View.VISIBLE);
                      setDotStyle(holder.dot, R.drawable.bg_ga_verify_dot_inner, innerDotSize);
                    }
                  }, 800L);
                } else {
                  holder.text.setVisibility(View.GONE);
                  holder.dot.setVisibility(View.VISIBLE);
                  setDotStyle(holder.dot, R.drawable.bg_ga_verify_dot_inner, innerDotSize);
                }
              } else {
                // Without greyDots, typed characters stay visible as text.
                holder.dot.setVisibility(View.GONE);
                holder.text.setText(String.valueOf(content.charAt(i)));
                holder.text.setVisibility(View.VISIBLE);
              }
            } else if (i == contentLen) {
              setDotStyle(holder.dot, R.drawable.bg_ga_verify_dot_outer, outerDotSize);
              holder.text.setVisibility(View.GONE);
              holder.dot.setVisibility(View.VISIBLE);
            } else {
              if (greyDots) {
                setDotStyle(holder.dot, R.drawable.bg_ga_verify_dot_inner_grey, innerDotSize);
              } else {
                setDotStyle(holder.dot, R.drawable.bg_ga_verify_dot_inner, innerDotSize);
              }
              holder.text.setVisibility(View.GONE);
              holder.dot.setVisibility(View.VISIBLE);
            }
          }
        } else {
          int cellsLen = pinCells.size();
          for (int i = 0; i < cellsLen; i++) {
            final PinCellHolder holder = pinCells.get(i);
            holder.text.setVisibility(View.GONE);
            holder.dot.setVisibility(View.VISIBLE);
            if (i == 0) {
              setDotStyle(holder.dot, R.drawable.bg_ga_verify_dot_outer, outerDotSize);
            } else {
              if (greyDots) {
                setDotStyle(holder.dot, R.drawable.bg_ga_verify_dot_inner_grey, innerDotSize);
              } else {
                setDotStyle(holder.dot, R.drawable.bg_ga_verify_dot_inner, innerDotSize);
              }
            }
          }
        }

        // Fires only when the length equals pinLength exactly, for example the sixth character
        // with a count of 6.
        if (contentLen == pinLength && listener != null) {
          listener.onPinCodeEntered(content.toString());
          loadingProgress.setVisibility(View.VISIBLE);
          paste.setVisibility(View.GONE);
        }
      }

      @Override public void afterTextChanged(Editable s) {
      }
    });
  }

  @Override protected void onStart() {
    super.onStart();
    // Setting null text runs the watcher with empty content, resetting the cells on each start.
    ghostEt.setText(null);
    // Posted so focus and the keyboard request run after the window is attached.
    ghostEt.post(new Runnable() {
      @Override public void run() {
        ghostEt.requestFocus();
        InputMethodManager imm =
            (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
          imm.showSoftInput(ghostEt, InputMethodManager.SHOW_FORCED);
        }
      }
    });
  }

  @Override protected void onStop() {
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
    super.onStop();
  }

  /**
   * The dot's layout params are cast to RelativeLayout's, so each dot must sit directly in a
   * RelativeLayout in the cell layout.
   */
  private void setDotStyle(View view, int resId, int size) {
    RelativeLayout.LayoutParams layoutParams =
        (RelativeLayout.LayoutParams) view.getLayoutParams();
    // With no params yet, a new size-by-size square is made; otherwise the size is changed in
    // place and set back so layout is redone.
    if (layoutParams == null) {
      layoutParams = new RelativeLayout.LayoutParams(size, size);
    } else {
      layoutParams.height = size;
      layoutParams.width = size;
    }
    view.setLayoutParams(layoutParams);
    view.setBackgroundResource(resId);
  }

  @Override public void onClick(View v) {
    NBSActionInstrumentation.onClickEventEnter(v, this);
    switch (v.getId()) {
      case R.id.close: {
        hideAndDismiss();
        break;
      }
      case R.id.paste: {
        // The tag is cast to String; setting it runs the watcher, so a pasted string of full
        // length submits at once.
        String copyContent = (String) paste.getTag();
        ghostEt.setText(copyContent);
        break;
      }
      case R.id.bottom_text: {
        if (listener != null) {
          listener.onBottomTextClick();
        }
        break;
      }
      case R.id.pin_text_container: {
        ghostEt.requestFocus();
        InputMethodManager imm =
            (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
          imm.showSoftInput(ghostEt, InputMethodManager.SHOW_FORCED);
        }
        break;
      }
      default:
        break;
    }
    NBSActionInstrumentation.onClickEventExit();
  }

  public void hideAndDismiss() {
    InputMethodManager imm =
        (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null && ghostEt != null) {
      imm.hideSoftInputFromWindow(ghostEt.getWindowToken(), 0);
    }
    dismiss();
  }

  /**
   * Every dismissal, including hideAndDismiss, resets the loading indicator and hides paste; the
   * null checks cover a dismiss before views are bound.
   */
  @Override public void dismiss() {
    if (loadingProgress != null) {
      loadingProgress.setVisibility(View.INVISIBLE);
    }
    if (paste != null) {
      paste.setVisibility(View.GONE);
    }
    super.dismiss();
  }

  /**
   * The dot and text share one cell; the code shows one and hides the other.
   */
  private class PinCellHolder {
    View dot;
    DiyFontTextView text;
  }

  public interface PinFormListener {
    void onPinCodeEntered(String pinCode);
    void onBottomTextClick();
  }
}
