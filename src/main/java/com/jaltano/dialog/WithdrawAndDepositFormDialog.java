/*
 * A bottom sheet that lists ActionLog entries in a RecyclerView through
 * WalletOperationItemAdapter; tapping a row hands that entry to the ItemSelectListener and closes
 * the dialog. onCreate binds the views, pins the full-width window to the bottom, lets outside
 * taps dismiss it, and wires the adapter, layout manager and click listener.
 */
package com.jaltano.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.jaltano.adapter.WalletOperationItemAdapter;
import com.jaltano.model.ActionLog;

import one.big.R;

public class WithdrawAndDepositFormDialog extends Dialog implements BaseQuickAdapter.OnItemClickListener {

  @BindView(R.id.withdraw_and_deposit_view_title) TextView withdrawAndDepositViewTitle;
  @BindView(R.id.rv_operation) RecyclerView rvOperation;

  private WalletOperationItemAdapter adapter;

  /**
   * Optional; set through setListener any time before a row is tapped.
   */
  private ItemSelectListener listener;

  public void setListener(ItemSelectListener listener) {
    this.listener = listener;
  }

  protected WithdrawAndDepositFormDialog(Context context) {
    super(context, R.style.PXNFormDialogTheme);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.view_withdraw_and_deposit);
    ButterKnife.bind(this);

    if (getWindow() != null) {
      getWindow().setGravity(Gravity.BOTTOM);
    }

    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    getWindow().setAttributes(params);
    setCanceledOnTouchOutside(true);

    adapter = new WalletOperationItemAdapter();
    // The adapter is attached to the list before the layout manager is set.
    adapter.bindToRecyclerView(rvOperation);
    rvOperation.setLayoutManager(new LinearLayoutManager(getContext()));
    adapter.setOnItemClickListener(this);
  }

  @Override public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
   // The cast holds because the only adapter given this listener is the one made in onCreate; a
   // null item skips the listener.
   ActionLog item = ((WalletOperationItemAdapter)adapter).getItem(position);
   if (item != null && listener != null) {
      listener.onItemSelected(item);
    }
   // The dialog closes on every tap, even when nothing was reported.
   dismiss();
  }

  public interface ItemSelectListener {
    void onItemSelected(ActionLog operation);
  }
}
