/*
 * Shows the stored account groups in a list sorted by their Order value, and returns the tapped
 * group's ID to the caller as an activity result. A retained DataHolder fragment owns the loaded
 * list and the background load task, so both survive activity recreation. The activity asks the
 * fragment to reload through updateData, and the fragment calls back displayData when a load
 * finishes. Creating and editing go through ActivityEditAccountGroup, and any result from it
 * triggers a reload. Deletion runs in the background, with an undo action offered in a snackbar.
 */
package com.sydeza.finance;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydeza.finance.database.AccountGroup;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActivityChooseAccountGroup extends BaseActivity implements Toolbar.OnMenuItemClickListener
{
	private View mLoadingView;
	private View mEmptyView;
	private RecyclerView mRecyclerView;
	/**
	 * Set in onCreate before displayData runs, either as a new fragment or restored from the saved
	 * bundle; every later method assumes it is non-null.
	 */
	private DataHolder mDataHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_choose_account_group);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.loc_1087);
		toolbar.inflateMenu(R.menu.activity_choose_account_group);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
		}});
		toolbar.setOnMenuItemClickListener(this);
		// Read-only mode hides the new action here, and it hides and disables the floating button
		// further down.
		toolbar.getMenu().findItem(R.id.action_new).setVisible(!DataBase.IsReadOnly());

		mLoadingView = findViewById(android.R.id.progress);
		mEmptyView = findViewById(android.R.id.empty);
		mRecyclerView = findViewById(R.id.recycler_view);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		mRecyclerView.setAdapter(new AccountGroupsArrayAdapter());

		// On first creation a fresh fragment is added under the tag "DataHolder". After
		// recreation, the retained instance is looked up from the reference that
		// onSaveInstanceState stored under the same key.
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			mDataHolder = new DataHolder();
			ft.add(mDataHolder, "DataHolder");
			ft.commit();
		} else {
			mDataHolder = (DataHolder)getSupportFragmentManager().getFragment(savedInstanceState, "DataHolder");
		}
		// On first creation mData is still null, so displayData starts a load and the spinner
		// stays up until LoadDataTask finishes.
		displayData();
		FloatingActionButton fab = findViewById(R.id.fab);
		if (DataBase.IsReadOnly()) {
			fab.setEnabled(false);
			fab.hide();
		} else {
			fab.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Intent intent = new Intent(ActivityChooseAccountGroup.this, ActivityEditAccountGroup.class);
					startActivityForResult(intent, 0);
			}});
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with getFragment in onCreate; without this, a recreated activity would find no
		// DataHolder reference.
		getSupportFragmentManager().putFragment(outState, "DataHolder", mDataHolder);
	}
	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		// Drop the cached list; it is reloaded on next display
		if (ComponentCallbacks2.TRIM_MEMORY_BACKGROUND == level)
			mDataHolder.mData = null;	
	}
	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		switch (item.getItemId()) {
			case R.id.action_new:
				Intent intent = new Intent(ActivityChooseAccountGroup.this, ActivityEditAccountGroup.class);
				startActivityForResult(intent, 0);
				return true;
			// Returns RESULT_OK with an accountGroupID of 0 instead of a real group's ID.
			case R.id.action_none:
				intent = new Intent();
				intent.putExtra("com.sydeza.finance.accountGroupID", 0);
				setResult(RESULT_OK, intent);
				finish();
				return true;
		}
		return false;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Reloads whatever the requestCode or resultCode, so the list is refreshed even when the
		// editor was cancelled.
		super.onActivityResult(requestCode, resultCode, data);
		updateData();
	}
	public void updateData()
	{
		// The spinner is made visible first so that displayData fades it out once the new list
		// arrives.
		mLoadingView.setVisibility(View.VISIBLE);
		mDataHolder.updateData();
	}
	public void displayData()
	{
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		anim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				mLoadingView.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
		// Fade out the spinner only if a load showed it and its list is here; it is set to GONE
		// once the fade ends.
		if (mLoadingView.getVisibility() == View.VISIBLE && mDataHolder.mData != null)
			mLoadingView.startAnimation(anim);
		// A null list means nothing has loaded yet or onTrimMemory dropped it, so a load starts.
		// That load's onPostExecute calls displayData again, and this time the branch finds data.
		if (mDataHolder.mData != null) {
			mEmptyView.setVisibility(mDataHolder.mData.isEmpty() ? View.VISIBLE : View.GONE);
			((AccountGroupsArrayAdapter)mRecyclerView.getAdapter()).setData(mDataHolder.mData);
		} else
			updateData();
	}
	/**
	 * A fragment with no UI that is kept across configuration changes by setRetainInstance.
	 * mLinkedActivity points to the current activity, or is null between onDetach and the next
	 * onAttach.
	 */
	public static class DataHolder extends Fragment {
		private LoadDataTask mLoadDataTask;
		private ActivityChooseAccountGroup mLinkedActivity;
		public List<AccountGroup> mData;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
		@Override
		public void onAttach(Context context)
		{
			super.onAttach(context);
			mLinkedActivity = (ActivityChooseAccountGroup)context;
			// The task may have finished while no activity was attached; show its result now
			// unless it was cancelled or the activity holds no views yet (inside its
			// super.onCreate; its own displayData in onCreate shows it), then drop it.
			if (null != mLoadDataTask && mLoadDataTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
				if (!mLoadDataTask.isCancelled() && null != mLinkedActivity.mDataHolder)
					mLinkedActivity.displayData();
				mLoadDataTask = null;
			}
		}
		@Override
		public void onDetach()
		{
			super.onDetach();
			mLinkedActivity = null;
		}
		public void updateData()
		{
			// Cancelling the running task with interruption means AsyncTask never runs its
			// onPostExecute. Only the newest task then calls displayData.
			if (mLoadDataTask != null)
				mLoadDataTask.cancel(true);
			mLoadDataTask = new LoadDataTask();
			mLoadDataTask.execute();
		}
		/**
		 * The view only anchors the snackbar. The undo action restores the deleted group through
		 * DataBase.Undo, then reloads the list through the linked activity if one is attached at
		 * that moment.
		 */
		public void DeleteEntry(long accountGroupID, final View v)
		{
			new DeleteEntryTask().execute(accountGroupID);
			Snackbar.make(v, 
							getResources().getString(R.string.loc_62), 
							Snackbar.LENGTH_LONG).setAction(getResources().getString(R.string.loc_35), new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									DataBase.Undo();
									if (mLinkedActivity!= null)
										mLinkedActivity.updateData();
							}}).show();
		}
		/**
		 * Static, so it holds no reference to the fragment or activity. It deletes the single ID
		 * in params[0] after InitUndo, so the deletion can be undone, and then starts the
		 * auto-sync upload on the main thread.
		 */
		static class DeleteEntryTask extends AsyncTask<Long, Void, Void> {
			@Override
			protected Void doInBackground(Long... params) {
				DataBase.InitUndo(DataBase.UNDO_DELETE);
				DataBase.DeleteAccountGroup(params[0]);
				return null;
			}
			@Override
			protected void onPostExecute(Void result)
			{
				SydezaFinanceApplication.UploadAutoSyncData();
			}
		}
		/**
		 * An inner class, so it writes the enclosing fragment's mData and reads its current
		 * mLinkedActivity rather than the activity that existed when it started.
		 */
		class LoadDataTask extends AsyncTask<Void, Void, Void> {
			@Override
			protected Void doInBackground(Void... params)
			{
				// Arrays.asList gives a fixed-size list; sorting in place works, but adding or
				// removing items would throw. It is handed to mData only once sorted, so the screen
				// never shows it mid-sort.
				List<AccountGroup> data = Arrays.asList(DataBase.GetAccountGroups());
				Comparator<AccountGroup> comp = new Comparator<AccountGroup>()
				{
					@Override
					public int compare(AccountGroup o1, AccountGroup o2)
					{
						// Ascending by Order. For example, Orders 3, 1, 2 come out as 1, 2, 3.
						// Equal Orders return 0, and Collections.sort is stable, so such groups
						// keep the order GetAccountGroups gave them.
						return o1.Order == o2.Order ? 0 : (o1.Order < o2.Order ? -1 : 1);
					}
				};
				Collections.sort(data, comp);
				mData = data;
				return null;
			}
			@Override
			protected void onPostExecute(Void result)
			{
				// When detached, the finished task stays in mLoadDataTask so onAttach can drop it
				// and the recreated activity display its result.
				if (mLinkedActivity != null) {
					mLoadDataTask = null;
					if (!isCancelled())
						mLinkedActivity.displayData();
				}
			}
		}
	}
	/**
	 * Starts with an empty list, so the list shows no rows before the first load. setData keeps
	 * the given list reference as is and redraws every row.
	 */
	private class AccountGroupsArrayAdapter extends RecyclerView.Adapter<AccountGroupViewHolder> {
		public List<AccountGroup> mValues;

		public AccountGroupsArrayAdapter() {
			mValues = new ArrayList<>();
		}
		public void setData(List<AccountGroup> data) {
			mValues = data;
			notifyDataSetChanged();
		}
		@Override
		public AccountGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_account, parent, false);
			return new AccountGroupViewHolder(view);
		}
		@Override
		public void onBindViewHolder(AccountGroupViewHolder holder, int position)
		{
			holder.bindAccountGroup(mValues.get(position));
		}
		@Override
		public int getItemCount()
		{
			return mValues.size();
		}
	}
	/**
	 * Holds one row. Tapping it returns that group's ID, and a long press opens an edit and delete
	 * context menu for the bound group.
	 */
	private class AccountGroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener {
		private ImageView mIcon;
		private TextView mIconText;
		private View mIconBackground;
		private TextView mNameText;
		private TextView mCommentText;
		private View mCommentWrapper;
		private AccountGroup mAccountGroup;

		AccountGroupViewHolder(View view) {
			super(view);
			mIcon = view.findViewById(R.id.icon);
			mIconText = view.findViewById(R.id.icon_text);
			mIconBackground = view.findViewById(R.id.icon_background);
			mNameText = view.findViewById(R.id.name);
			mCommentText = view.findViewById(R.id.comment);
			mCommentWrapper = view.findViewById(R.id.two_lines_wrapper);
			// The shared row layout has an amount field, which is hidden because groups show no
			// amount in this list.
			view.findViewById(R.id.amount).setVisibility(View.GONE);
			view.findViewById(R.id.clickable).setOnClickListener(this);
			view.findViewById(R.id.clickable).setOnCreateContextMenuListener(this);
		}
		void bindAccountGroup(AccountGroup accountGroup) {
			mAccountGroup = accountGroup;
			Utils.setCategoryImage(getAssets(), mIcon, mIconText, mIconBackground, mAccountGroup.ImageIndex, mAccountGroup.Name, mAccountGroup.ID());
			mNameText.setText(mAccountGroup.Name);
			mCommentText.setText(mAccountGroup.Comment);
			// The comment text and its wrapper are hidden or shown together when the comment is
			// empty. Comment must be non-null here, since isEmpty is called on it.
			mCommentText.setVisibility(mAccountGroup.Comment.isEmpty() ? View.GONE : View.VISIBLE);
			mCommentWrapper.setVisibility(!mAccountGroup.Comment.isEmpty() ? View.VISIBLE : View.GONE);
		}
		@Override
		public void onClick(View v)
		{
			// Guards a click that arrives before any group has been bound to this holder.
			if (mAccountGroup != null) {
				Intent intent = new Intent();
				intent.putExtra("com.sydeza.finance.accountGroupID", mAccountGroup.ID());
				setResult(RESULT_OK, intent);
				finish();
			}
		}
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			menu.setHeaderTitle(mAccountGroup.Name);
			MenuItem editItem = menu.add(0, R.id.button_edit, 1, R.string.loc_5);
			editItem.setOnMenuItemClickListener(this);
			MenuItem deleteItem = menu.add(0, R.id.button_delete, 2, R.string.loc_6);
			deleteItem.setOnMenuItemClickListener(this);
			// Delete is disabled for groups the database reports as read-only, and onMenuItemClick
			// checks the same condition again before deleting.
			deleteItem.setEnabled(!DataBase.isAccountGroupReadOnly(mAccountGroup));
		}
		@Override
		public boolean onMenuItemClick(MenuItem item)
		{
			switch (item.getItemId()) {
				case R.id.button_edit:
					Intent intent = new Intent(ActivityChooseAccountGroup.this, ActivityEditAccountGroup.class);
					intent.putExtra("com.sydeza.finance.accountGroupID", mAccountGroup.ID());
					startActivityForResult(intent, 0);
					return true;
				case R.id.button_delete:
					if (!DataBase.isAccountGroupReadOnly(mAccountGroup)) {
						// The recycler view is passed as the snackbar anchor, and the list is
						// reloaded right after the delete task is started.
						mDataHolder.DeleteEntry(mAccountGroup.ID(), mRecyclerView);
						updateData();
					}
					return true;
			}
			return false;
		}
	}
}
