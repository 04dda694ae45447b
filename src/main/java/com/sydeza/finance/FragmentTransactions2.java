/*
 * Shows a list of transactions, splits and section headers in a RecyclerView, and lets the user
 * clear, edit, copy or delete them. The host activity must implement FragmentTransactionsListener;
 * onAttach enforces this and keeps the host as a weak reference. The host passes a Node to
 * loadData, and that node's FilteredNodes list becomes the rows, with each node's Type choosing
 * the holder class. Row actions either change the node and DataBase directly and then tell the
 * host, or launch an editor activity through the launcher registered in onCreate. Whatever result
 * an editor returns, the host is asked to reload.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Node;
import com.sydeza.finance.database.Transaction;
import com.sydeza.finance.utils.Utils;

import java.lang.ref.WeakReference;

public class FragmentTransactions2 extends Fragment {
	private RecyclerView mRecyclerView;
	/**
	 * Held weakly so the fragment does not keep the host alive; every use checks get() for null
	 * before calling it.
	 */
	private WeakReference<FragmentTransactionsListener> Listener;
	private ActivityResultLauncher<Intent> ActivityLauncher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// AndroidX requires registration before the fragment is created, hence onCreate. The
		// callback ignores the result code, so cancelling an editor still reloads the list.
		ActivityLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {if (Listener.get() != null) Listener.get().loadData();});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_transactions, container, false);

		mRecyclerView = view.findViewById(R.id.recycler_view);
		// The field is kept for loadData and for the checkbox listeners, which call
		// notifyDataSetChanged on its adapter.
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

		return view;
	}

	/**
	 * This is only valid after onCreateView has set mRecyclerView. Each call replaces the whole adapter
	 * rather than updating it.
	 */
	void loadData(Node node) {
		mRecyclerView.setAdapter(new TransactionsArrayAdapter(node));
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Failing here, at attach time, means later code can call the listener without a type
		// check.
		if (context instanceof FragmentTransactionsListener) {
			Listener = new WeakReference<>((FragmentTransactionsListener) context);
		} else {
			throw new ClassCastException(context.toString() + " must implemenet FragmentTransactionsListener");
		}
	}

	/**
	 * onNodeChecked is called after a row's cleared state is toggled; loadData is called after an
	 * editor returns or a row is deleted.
	 */
	interface FragmentTransactionsListener {
		void onNodeChecked();

		void loadData();
	}

	private class TransactionsArrayAdapter extends RecyclerView.Adapter<BaseViewHolder> {
		/**
		 * getItemViewType, onBindViewHolder and getItemCount all index this node's FilteredNodes,
		 * so view type and bound node agree for a position.
		 */
		Node Transactions;

		TransactionsArrayAdapter(Node aTransactions) {
			Transactions = aTransactions;
		}

		@Override
		public int getItemViewType(int position) {
			// The node's Type is the view type: Node.DAY is a section header, Node.SPLIT is a split, and any
			// other value is a plain transaction.
			return Transactions.FilteredNodes.get(position).Type;
		}

		@NonNull
		public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Node.DAY: section header, Node.SPLIT: split
			if (viewType == Node.DAY) {
				return new GroupViewHolder(LayoutInflater.from(parent.getContext())
						.inflate(R.layout.row_transaction_header, parent, false));
			} else if (viewType == Node.SPLIT) {
				// Split rows and plain transaction rows inflate the same layout; only the holder
				// class, and so the binding and handlers, differ.
				return new SplitViewHolder(LayoutInflater.from(parent.getContext())
						.inflate(R.layout.row_transaction2, parent, false));
			} else {
				return new TransactionViewHolder(LayoutInflater.from(parent.getContext())
						.inflate(R.layout.row_transaction2, parent, false));
			}
		}

		@Override
		public void onBindViewHolder(BaseViewHolder holder, int position) {
			holder.bindNode(Transactions.FilteredNodes.get(position));
		}

		public int getItemCount() {
			return Transactions.FilteredNodes.size();
		}

	}


	private static abstract class BaseViewHolder extends RecyclerView.ViewHolder {
		protected TextView NameText;
		protected TextView AmountText;
		/**
		 * Replaced on each bind. The click and menu handlers read this field, so they act on the
		 * node bound most recently.
		 */
		protected Node Node;

		BaseViewHolder(View view) {
			super(view);
			NameText = view.findViewById(R.id.name);
			AmountText = view.findViewById(R.id.amount);
		}

		abstract public void bindNode(Node aNode);
	}

	private static class GroupViewHolder extends BaseViewHolder {
		GroupViewHolder(View view) {
			super(view);
		}

		@Override
		public void bindNode(Node aNode) {
			Node = aNode;
			NameText.setText(Node.Name);
			// On a header row the amount slot shows the node's Details text.
			AmountText.setText(Node.Details);
		}
	}

	private class TransactionViewHolder extends BaseViewHolder
			implements View.OnClickListener,
			View.OnCreateContextMenuListener,
			MenuItem.OnMenuItemClickListener {
		protected final ImageView Icon;
		protected final TextView IconText;
		protected final View IconBackground;
		protected final TextView CommentText;
		protected final TextView DetailsText;
		protected final ImageView StatusImage;
		protected final AppCompatCheckBox CheckBox;

		TransactionViewHolder(View view) {
			super(view);

			Icon = view.findViewById(R.id.icon);
			IconText = view.findViewById(R.id.icon_text);
			IconBackground = view.findViewById(R.id.icon_background);
			CommentText = view.findViewById(R.id.comment);
			DetailsText = view.findViewById(R.id.details);
			StatusImage = view.findViewById(R.id.status_icon);
			CheckBox = view.findViewById(R.id.checkbox);

			// Because `this` is passed, a SplitViewHolder built through this constructor receives
			// its own onClick and context-menu overrides.
			view.findViewById(R.id.clickable).setOnClickListener(this);

			view.findViewById(R.id.clickable).setOnCreateContextMenuListener(this);
		}


		@Override
		public void bindNode(Node aNode) {
			Node = aNode;
			// The checked listener reads the Node field, which already points at the new node. If
			// a recycled holder's old listener were left attached, setChecked below would write
			// the cleared state into the new node and call onNodeChecked during binding.
			CheckBox.setOnCheckedChangeListener(null);
			if (Node.Category != null) {
				IconBackground.setVisibility(View.VISIBLE);
				Utils.setCategoryImage(requireContext().getAssets(), Icon, IconText, IconBackground, Node.Category.ImageIndex, Node.Category.Name, Node.Category.ID());
				CommentText.setText(Node.Category.Name);
				// When the category ID is 0, the comment line is hidden even though the icon is
				// still drawn.
				CommentText.setVisibility(Node.Category.ID() == 0 ? View.GONE : View.VISIBLE);
			} else {
				IconBackground.setVisibility(View.GONE);
				CommentText.setText(Node.Transaction.Comment);
				CommentText.setVisibility(Node.Transaction.Comment.isEmpty() ? View.GONE : View.VISIBLE);
			}
			NameText.setText(Node.Transaction.Name);
			AmountText.setText(Node.Details);
			DetailsText.setText(Node.SubDetails);
			DetailsText.setVisibility(Node.SubDetails == null || Node.SubDetails.isEmpty() ? View.GONE : View.VISIBLE);
			NameText.setTextColor(getResources().getColor(Node.Disabled ? R.color.textColorSecondary : R.color.textColorPrimary));
			// For example, an enabled node with Amount 12.5 is green, one with -3 uses the primary
			// colour, and a disabled node is secondary whatever its amount.
			AmountText.setTextColor(getResources().getColor(!Node.Disabled ? (Node.Amount > 0 ? R.color.colorGreen : R.color.textColorPrimary) : R.color.textColorSecondary));
			// CS_RECONCILED shows a fixed double-check icon with no checkbox, so it cannot be toggled
			// here. Otherwise CS_CLEARED means checked and CS_NON_CLEARED means unchecked; the toggle only ever writes
			// CS_NON_CLEARED or CS_CLEARED.
			if (Node.Transaction.Cleared == Transaction.CS_RECONCILED) {
				CheckBox.setVisibility(View.GONE);
				StatusImage.setVisibility(View.VISIBLE);
				StatusImage.setImageResource(R.drawable.ic_check_all_grey600_24dp);
			} else {
				StatusImage.setVisibility(View.GONE);
				CheckBox.setVisibility(View.VISIBLE);
				CheckBox.setChecked(Node.Transaction.Cleared == Transaction.CS_CLEARED);
			}
			CheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
				// Disabled follows the unchecked state, so unchecking greys the name and amount.
				// notifyDataSetChanged rebinds every row so those colours update.
				Node.Transaction.Cleared = isChecked ? Transaction.CS_CLEARED : Transaction.CS_NON_CLEARED;
				Node.Disabled = !isChecked;
				if (Listener.get() != null) {
					Listener.get().onNodeChecked();
				}
				mRecyclerView.getAdapter().notifyDataSetChanged();
			});

		}


		@Override
		public void onClick(View view) {
			// A transaction that belongs to a split opens the split editor with its SplitID and
			// this node's ID. Any other transaction opens the transaction editor in edit mode.
			if (Node.Transaction.SplitID != 0)
				FragmentTransactions2.this.editSplit(Node.Transaction.SplitID, Node.ID);
			else
				editTransaction(Node.Transaction, false);
		}

		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderTitle(Node.Transaction.Name);
			menu.add(Menu.NONE, R.id.button_copy, 2, R.string.loc_10).setOnMenuItemClickListener(this);
			menu.add(Menu.NONE, R.id.button_edit, 3, R.string.loc_5).setOnMenuItemClickListener(this);
			// Copy and edit are always offered; delete is greyed out when DataBase reports the
			// transaction as read-only.
			menu.add(Menu.NONE, R.id.button_delete, 4, R.string.loc_6).setOnMenuItemClickListener(this).setEnabled(!DataBase.isTransactionReadOnly(Node.Transaction));
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (item.getItemId() == R.id.button_copy) {
				editTransaction(Node.Transaction, true);
			}
			if (item.getItemId() == R.id.button_edit) {
				// Edit reuses onClick, so a split member opens the split editor; the view argument
				// is unused there.
				onClick(null);
			}

			if (item.getItemId() == R.id.button_delete) {
				// The undo state is started with UNDO_DELETE before the node's ID is deleted. The
				// list is then refreshed through the host rather than by removing the row from the
				// adapter.
				DataBase.InitUndo(DataBase.UNDO_DELETE);
				DataBase.transactionsDelete(Node.ID);
				if (Listener.get() != null) {
					Listener.get().loadData();
				}
			}

			return true;
		}
	}

	/**
	 * A split's own row. It inherits the views and the click and menu wiring, and replaces
	 * binding, click and menu handling with split-based versions.
	 */
	private class SplitViewHolder extends TransactionViewHolder
			implements View.OnClickListener,
			View.OnCreateContextMenuListener,
			MenuItem.OnMenuItemClickListener {
		SplitViewHolder(View view) {
			super(view);
		}

		public void bindNode(Node aNode) {
			Node = aNode;
			// As for a transaction row, a recycled holder's old listener must not fire during
			// binding.
			CheckBox.setOnCheckedChangeListener(null);
			Icon.setImageResource(R.drawable.ic_receipt_grey600_36dp);
			CommentText.setText(Node.Split.Comment);
			// An empty split name falls back to a string resource; the context-menu header uses
			// the same fallback.
			NameText.setText(Node.Split.Name.isEmpty() ? getResources().getString(R.string.loc_23009) : Node.Split.Name);
			AmountText.setText(Node.Details);
			DetailsText.setText(Node.SubDetails);
			NameText.setTextColor(getResources().getColor(Node.Disabled ? R.color.textColorSecondary : R.color.textColorPrimary));
			AmountText.setTextColor(getResources().getColor(!Node.Disabled ? (Node.Amount > 0 ? R.color.colorGreen : R.color.textColorPrimary) : R.color.textColorSecondary));
			DetailsText.setVisibility(Node.SubDetails == null || Node.SubDetails.isEmpty() ? View.GONE : View.VISIBLE);
			CommentText.setVisibility(Node.Split.Comment.isEmpty() ? View.GONE : View.VISIBLE);
			if (Node.Split.Cleared == Transaction.CS_RECONCILED) {
				CheckBox.setVisibility(View.GONE);
				StatusImage.setVisibility(View.VISIBLE);
				StatusImage.setImageResource(R.drawable.ic_check_all_grey600_24dp);
			} else {
				StatusImage.setVisibility(View.GONE);
				CheckBox.setVisibility(View.VISIBLE);
				CheckBox.setChecked(Node.Split.Cleared == Transaction.CS_CLEARED);
			}

			CheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
				Node.Split.Cleared = isChecked ? Transaction.CS_CLEARED : Transaction.CS_NON_CLEARED;
				Node.Disabled = !isChecked;
				// The split's state is pushed to every child node. For example, unchecking a split
				// with three children sets each child transaction's Cleared to CS_NON_CLEARED and
				// marks each child Disabled.
				for (Node child : Node.AllNodes) {
					child.Transaction.Cleared = Node.Split.Cleared;
					child.Disabled = Node.Disabled;
				}
				if (Listener.get() != null) {
					Listener.get().onNodeChecked();
				}
				mRecyclerView.getAdapter().notifyDataSetChanged();
			});
		}

		@Override
		public void onClick(View view) {
			// Opens the split editor with the split's own ID, passing 0 as the transaction ID.
			FragmentTransactions2.this.editSplit(Node.ID, 0);
		}

		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderTitle(Node.Split.Name.isEmpty() ? getResources().getString(R.string.loc_23009) : Node.Split.Name);
			menu.add(Menu.NONE, R.id.button_edit, 3, R.string.loc_5).setOnMenuItemClickListener(this);
			// Split rows offer no copy entry; delete is disabled when DataBase reports the split
			// as read-only.
			menu.add(Menu.NONE, R.id.button_delete, 4, R.string.loc_6).setOnMenuItemClickListener(this).setEnabled(!DataBase.isSplitReadOnly(Node.Split));
		}

		public boolean onMenuItemClick(MenuItem item) {
			if (item.getItemId() == R.id.button_edit) {
				onClick(null);
			}
			if (item.getItemId() == R.id.button_delete) {
				// Same order as for a transaction: the undo state is started first, then
				// DeleteSplit, then the host reloads.
				DataBase.InitUndo(DataBase.UNDO_DELETE);
				DataBase.DeleteSplit(Node.ID);
				if (Listener.get() != null) {
					Listener.get().loadData();
				}
			}

			return true;
		}
	}

	/**
	 * Opens the transaction editor with the transaction ID, its ScheduleID and the copy flag. The
	 * copy flag is true only from the Copy menu item. On return, the launcher's callback makes the
	 * host reload.
	 */
	public void editTransaction(Transaction aTransaction, boolean aCopy) {
		Intent intent = new Intent(getActivity(), ActivityEditTransaction.class);
		intent.putExtra("com.sydeza.finance.transactionID", aTransaction.ID());
		intent.putExtra("com.sydeza.finance.scheduleTransactionID", aTransaction.ScheduleID);
		intent.putExtra("com.sydeza.finance.copyEntry", aCopy);
		ActivityLauncher.launch(intent);
	}

	/**
	 * Opens the split editor with a split ID and a transaction ID. The transaction ID is 0 when
	 * the split row itself is clicked. The result comes back through the same launcher as the
	 * transaction editor.
	 */
	public void editSplit(long aSplitID, long aTransactionID) {
		Intent intent = new Intent(getActivity(), ActivityEditSplit.class);
		intent.putExtra("com.sydeza.finance.splitID", aSplitID);
		intent.putExtra("com.sydeza.finance.transactionID", aTransactionID);
		ActivityLauncher.launch(intent);
	}

}
