/*
 * Shows a list of transaction templates, each a ScheduleTransaction, and either returns the tapped
 * template's ID to the caller or opens it for editing. Loading runs in an AsyncTask owned by
 * DataHolder, a retained fragment that keeps the loaded list and any running task when the
 * activity is recreated. The task reports back through dataLoaded, which stores the list and calls
 * displayData to fill the RecyclerView adapter. The toolbar's grouping choice is saved in
 * preferences as mGroupMode and decides which linked record each row shows. Edits, copies and
 * deletions go through ActivityEditTransaction or DataBase and are followed by updateData, which
 * reloads the whole list.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydeza.finance.database.Category;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Schedule;
import com.sydeza.finance.database.ScheduleTransaction;
import com.sydeza.finance.database.Transaction;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActivityChooseTemplate extends BaseActivity implements Toolbar.OnMenuItemClickListener {

	/**
	 * Holds the template list and the running load task. setRetainInstance keeps the same instance
	 * across activity recreation, so a load started before a rotation is not lost.
	 */
	static public class DataHolder extends Fragment
	{
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}

		/**
		 * Cached result shared with the activity. Null means nothing is loaded yet or the list was
		 * dropped in onTrimMemory, and displayData then starts a reload.
		 */
		public List<ScheduleTransaction> mData;
        private ActivityChooseTemplate mLinkedActivity;
		private LoadDataTask mLoadDataTask;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            mLinkedActivity = (ActivityChooseTemplate)context;
            // A task started before this activity was linked is handed over here. If it is still
            // running or was cancelled, its weak listener is pointed at the new activity. If it
            // already finished, its result never reached an activity, so it is delivered now. In
            // both cases the fragment stops tracking the task.
            if(mLoadDataTask != null) {
				if(mLoadDataTask.isCancelled()||mLoadDataTask.getStatus() != AsyncTask.Status.FINISHED)
					mLoadDataTask.mListener = new WeakReference<ActivityChooseTemplate>(mLinkedActivity);
				else
					mLinkedActivity.dataLoaded(mLoadDataTask.mData);
				mLoadDataTask = null;
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Cleared so that the snackbar's undo action in DeleteEntry skips reloading when no
            // activity is attached.
            mLinkedActivity = null;
        }

		public void updateData(boolean withdrawTransactions, boolean targetTransactions) {
			// A cancelled task skips dataLoaded, so an older result cannot overwrite a newer one.
			if(mLoadDataTask != null)
				mLoadDataTask.cancel(true);
			// mLinkedActivity can still be null right after the fragment is added; onAttach then
			// points the task at the activity.
			mLoadDataTask = new LoadDataTask(mLinkedActivity);
			mLoadDataTask.execute(withdrawTransactions, targetTransactions);
		}

		static class LoadDataTask extends AsyncTask<Boolean, Void, Void> {
			private WeakReference<ActivityChooseTemplate> mListener;
			List<ScheduleTransaction> mData;

			LoadDataTask(ActivityChooseTemplate activity) {
				mListener = new WeakReference<ActivityChooseTemplate>(activity);
			}

			@Override
			protected Void doInBackground(Boolean... params) {
				// The two flags arrive in the order withdraw, then target, and are passed straight
				// to GetTemplates. Arrays.asList returns a fixed-size view of the array, which
				// Collections.sort can still reorder in place.
				mData = Arrays.asList(DataBase.GetTemplates(params[0], params[1]));
				// Names must be resolved before sorting because the comparator reads Name. For
				// example, "bus" and "Apple" end up ordered as Apple, bus, since case is ignored.
				for(ScheduleTransaction transaction : mData)
					transaction.mTransaction.Name = DataBase.GetString(transaction.mTransaction.NameID);
				Comparator<ScheduleTransaction> comparator = new Comparator<ScheduleTransaction>() {
					@Override
					public int compare(ScheduleTransaction transaction1, ScheduleTransaction transaction2) {
						return transaction1.mTransaction.Name.compareToIgnoreCase(transaction2.mTransaction.Name);
					}
				};
				Collections.sort(mData, comparator);
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// The activity may have been destroyed while loading. With no live listener, the
				// result stays in mData, and onAttach can deliver it later.
				if(mListener.get() != null && !isCancelled())
					mListener.get().dataLoaded(mData);
			}
		}

		/**
		 * The deletion runs in the background after InitUndo records an undo point of type
		 * UNDO_DELETE. The snackbar's action calls DataBase.Undo and, if an activity is still
		 * linked, reloads the list.
		 */
		public void DeleteEntry(long ID, View view){
			new DeleteEntryTask().execute(ID);
			Snackbar.make(view, getResources().getString(R.string.loc_62), Snackbar.LENGTH_LONG)
					.setAction(getResources().getString(R.string.loc_35), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							DataBase.Undo();
							if(mLinkedActivity!=null)
								mLinkedActivity.updateData();
						}
					}).show();
		}
		static class DeleteEntryTask extends AsyncTask<Long, Void, Void> {

			@Override
			protected Void doInBackground(Long... params) {
				DataBase.InitUndo(DataBase.UNDO_DELETE);
				DataBase.DeleteTemplate(params[0]);
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				SydezaFinanceApplication.UploadAutoSyncData();
			}
		}

	}

	private View mLoadingView;
	private View mEmptyView;
	private RecyclerView mRecyclerView;
	private DataHolder mDataHolder;

	/**
	 * The two filters passed to DataBase.GetTemplates. Each defaults to false when the caller sets
	 * no extra.
	 */
	private boolean mWithdrawAccount, mTargetAccount;
	/**
	 * True, the default, when a template is to be picked and returned. False turns the screen into
	 * a manager with new, copy, edit and set-default actions.
	 */
	private boolean mChoosingMode;
	/**
	 * Saved under TemplatesGroupMode. Values 1 to 4 select which linked ID bindTransaction looks
	 * up; 0 shows the comment instead.
	 */
	private int mGroupMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGroupMode = DataBase.Preferences.getInt("TemplatesGroupMode", 1);//0-time,1-cat,2-fam,3-pay,4-proj
		mWithdrawAccount = getIntent().getBooleanExtra("com.sydeza.finance.WithdrawAccount", false);
		mTargetAccount = getIntent().getBooleanExtra("com.sydeza.finance.TargetAccount", false);
		mChoosingMode = getIntent().getBooleanExtra("com.sydeza.finance.ChoosingModeMessage", true);
		setContentView(R.layout.activity_choose_template);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.loc_1224);
		toolbar.inflateMenu(R.menu.activity_choose_template);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		toolbar.setOnMenuItemClickListener(this);
		// The projects grouping is offered only when Utils.isProVersion is true.
		toolbar.getMenu().findItem(R.id.action_projects).setVisible(Utils.isProVersion());

		mLoadingView = findViewById(android.R.id.progress);
		mEmptyView = findViewById(android.R.id.empty);

		mRecyclerView = findViewById(R.id.recycler_view);
		RecyclerView.LayoutManager layoutManager= new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.setAdapter(new TemplatesArrayAdapter());

		// A fresh start creates the holder. commit is asynchronous, so the fragment may attach
		// only after displayData below has already started a load.
		if(savedInstanceState==null){
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			mDataHolder = new DataHolder();
			fragmentTransaction.add(mDataHolder, "DataHolder");
			fragmentTransaction.commit();
		} else {
			// After recreation, the reference stored by onSaveInstanceState leads back to the
			// retained holder, with its list and task intact.
			mDataHolder = (DataHolder)getSupportFragmentManager().getFragment(savedInstanceState, "DataHolder");
		}
		// With a new holder mData is null, so this call starts the first load; a restored holder
		// shows its list at once.
		displayData();
		if(mGroupMode == 0)
			toolbar.getMenu().findItem(R.id.action_date).setChecked(true);
		if(mGroupMode == 1)
			toolbar.getMenu().findItem(R.id.action_categories).setChecked(true);
		if(mGroupMode == 2)
			toolbar.getMenu().findItem(R.id.action_family).setChecked(true);
		if(mGroupMode == 3)
			toolbar.getMenu().findItem(R.id.action_payee).setChecked(true);
		if(mGroupMode == 4)
			toolbar.getMenu().findItem(R.id.action_projects).setChecked(true);
		// New is shown only in management mode on a writable database, and None only in choosing
		// mode.
		toolbar.getMenu().findItem(R.id.action_new).setVisible(!mChoosingMode&&!DataBase.IsReadOnly());
		toolbar.getMenu().findItem(R.id.action_none).setVisible(mChoosingMode);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getSupportFragmentManager().putFragment(outState, "DataHolder", mDataHolder);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Dropping the cached list frees memory while the screen is in the background; the next
		// displayData call finds null and reloads.
		if(TRIM_MEMORY_BACKGROUND == level)
			mDataHolder.mData = null;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_date:
				item.setChecked(true);
				// The assignment inside putInt both updates mGroupMode and stores it. The reload
				// then rebinds every row with the new grouping.
				DataBase.Preferences.edit().putInt("TemplatesGroupMode", mGroupMode = 0).apply();
				updateData();
				return true;
			case R.id.action_categories:
				item.setChecked(true);
				DataBase.Preferences.edit().putInt("TemplatesGroupMode", mGroupMode = 1).apply();
				updateData();
				return true;
			case R.id.action_family:
				item.setChecked(true);
				DataBase.Preferences.edit().putInt("TemplatesGroupMode", mGroupMode = 2).apply();
				updateData();
				return true;
			case R.id.action_payee:
				item.setChecked(true);
				DataBase.Preferences.edit().putInt("TemplatesGroupMode", mGroupMode = 3).apply();
				updateData();
				return true;
			case R.id.action_projects:
				item.setChecked(true);
				DataBase.Preferences.edit().putInt("TemplatesGroupMode", mGroupMode = 4).apply();
				updateData();
				return true;
			case R.id.action_new:
				Intent intent=new Intent(this,ActivityEditTransaction.class);
				// A new template opens in the editor with the default account preselected.
				intent.putExtra("com.sydeza.finance.accountID",DataBase.GetDefaultAccountID());
				intent.putExtra("com.sydeza.finance.template", true);
				startActivityForResult(intent,0);
				return true;
			case R.id.action_none:
				Intent data=new Intent();
				// The None item returns RESULT_OK with ID 0 in place of a template's ID.
				data.putExtra("com.sydeza.finance.scheduleTransactionID",0);
				setResult(RESULT_OK, data);
				finish();
				return true;
			default:
				return false;
			}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not checked, so the list reloads after any editor result, including a
		// cancelled one.
		updateData();
	}

	public void updateData() {
		// The loading view stays visible until displayData fades it out after the load.
		mLoadingView.setVisibility(View.VISIBLE);
		mDataHolder.updateData(mWithdrawAccount, mTargetAccount);
	}

	public void dataLoaded(List<ScheduleTransaction> data) {
		// Clearing the handle first means a later updateData does not cancel a task that has
		// already completed.
		mDataHolder.mLoadDataTask = null;
		mDataHolder.mData = data;
		displayData();
	}

	public void displayData() {
		Animation hide = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		hide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				mLoadingView.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
		});

		// Only a visible loading view is faded; the listener sets it to GONE when the animation
		// ends.
		if(mLoadingView.getVisibility()==View.VISIBLE)
			mLoadingView.startAnimation(hide);

		if(mDataHolder.mData!=null){
			mEmptyView.setVisibility(mDataHolder.mData.isEmpty()?View.VISIBLE:View.GONE);
			((TemplatesArrayAdapter) mRecyclerView.getAdapter()).setData(mDataHolder.mData);
		} else {
			// Null data starts a load, and dataLoaded later calls back into this method with the
			// loaded list.
			updateData();
		}
	}

	/**
	 * Binds one template row and handles taps and the long-press menu for the template currently
	 * held in mTransaction.
	 */
	private class TemplateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
		protected TextView mNameText;
		protected TextView mAmountText;
		private ImageView mIcon;
		private TextView mIconText;
		private View mIconBackground;
		private TextView mCommentText;
		private TextView mDateText;
		private ImageView mStatusImage;

		TemplateViewHolder(View itemView) {
			super(itemView);
			mNameText = itemView.findViewById(R.id.name);
			mAmountText = itemView.findViewById(R.id.amount);
			mIcon = itemView.findViewById(R.id.icon);
			mIconText = itemView.findViewById(R.id.icon_text);
			mIconBackground = itemView.findViewById(R.id.icon_background);
			mCommentText = itemView.findViewById(R.id.comment);
			mDateText = itemView.findViewById(R.id.date);
			mStatusImage = itemView.findViewById(R.id.status_icon);

			// Both listeners sit on the inner clickable view, not on the row root.
			itemView.findViewById(R.id.clickable).setOnClickListener(this);
			itemView.findViewById(R.id.clickable).setOnCreateContextMenuListener(this);
		}

		ScheduleTransaction mTransaction;
		void bindTransaction(ScheduleTransaction transaction) {
			mTransaction = transaction;
			// Names are filled in lazily when missing and cached on the transaction object, so
			// they are looked up once.
			if(mTransaction.mTransaction.Name==null)
				mTransaction.mTransaction.Name = DataBase.GetString(mTransaction.mTransaction.NameID);
			mNameText.setText(mTransaction.mTransaction.Name);
			// A template with a withdraw account shows its withdraw amount in red in that
			// account's currency. Otherwise it shows the target amount in green. A template with
			// both accounts set therefore shows the withdraw side.
			if(mTransaction.mTransaction.WithdrawAccountID != 0L){
				mAmountText.setText(DataBase.FormatCurrency(mTransaction.mTransaction.WithdrawAmount,
						DataBase.GetAccountCurrency(mTransaction.mTransaction.WithdrawAccountID), true));
				mAmountText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorRed));
			} else {
				mAmountText.setText(DataBase.FormatCurrency(mTransaction.mTransaction.TargetAmount,
						DataBase.GetAccountCurrency(mTransaction.mTransaction.TargetAccountID), true));
				mAmountText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorGreen));
			}

			// In modes 1 to 4, the CategoryID, FamilyID, PayeeID or ProjectID is looked up through
			// GetCategory. Its name becomes the second line, and its image fills the icon.
			Category cat = new Category();
			if(mGroupMode ==1)
				cat = DataBase.GetCategory(mTransaction.mTransaction.CategoryID);
			if(mGroupMode == 2)
				cat = DataBase.GetCategory(mTransaction.mTransaction.FamilyID);
			if(mGroupMode == 3)
				cat = DataBase.GetCategory(mTransaction.mTransaction.PayeeID);
			if(mGroupMode == 4)
				cat = DataBase.GetCategory(mTransaction.mTransaction.ProjectID);
			if(mGroupMode !=0){
				mCommentText.setText(cat.Name);
				Utils.setCategoryImage(getAssets(), mIcon, mIconText, mIconBackground, cat.ImageIndex, cat.Name, cat.ID());
				mCommentText.setVisibility(cat.Name.isEmpty()?View.GONE:View.VISIBLE);
			} else {
				// In time mode the icon is hidden, and the comment is loaded lazily like the name.
				mIconBackground.setVisibility(View.INVISIBLE);
				if(mTransaction.mTransaction.Comment==null)
					mTransaction.mTransaction.Comment = DataBase.GetString(mTransaction.mTransaction.CommentID);
				mCommentText.setText(mTransaction.mTransaction.Comment);
				mCommentText.setVisibility(mTransaction.mTransaction.Comment.isEmpty()?View.GONE:View.VISIBLE);
			}

			// ST_NONE hides the date line, which is done further down. ST_DAILY, ST_WEEKLY and
			// ST_MONTHLY have their own labels, and any other type uses the default label.
			switch(mTransaction.mSchedule.ScheduleType){
				case Schedule.ST_DAILY:
					mDateText.setText(getResources().getString(R.string.loc_17002));
					break;
				case Schedule.ST_WEEKLY:
					mDateText.setText(getResources().getString(R.string.loc_17003));
					break;
				case Schedule.ST_MONTHLY:
					mDateText.setText(getResources().getString(R.string.loc_17004));
					break;
				default:
					mDateText.setText(getResources().getString(R.string.loc_17001));
					break;
			}

			// The default-template star takes precedence over the cleared state. Cleared is
			// CS_NON_CLEARED for the question icon, CS_RECONCILED for the double check, and anything
			// else for the single check.
			if(transaction.mTransaction.ID() == DataBase.Preferences.getLong("com.sydeza.finance.DefaultTemplateID", 0L))
				mStatusImage.setImageResource(R.drawable.ic_star_circle_grey600_24dp);
			else
				if(transaction.mTransaction.Cleared==Transaction.CS_NON_CLEARED)
					mStatusImage.setImageResource(R.drawable.ic_help_circle_grey600_24dp);
				else
					if(transaction.mTransaction.Cleared==Transaction.CS_RECONCILED)
						mStatusImage.setImageResource(R.drawable.ic_check_all_grey600_24dp);
					else
						mStatusImage.setImageResource(R.drawable.ic_check_grey600_24dp);

			mDateText.setVisibility(mTransaction.mSchedule.ScheduleType != Schedule.ST_NONE ?View.VISIBLE:View.GONE);
			// The final visibility of the second line depends only on whether it has any text,
			// which overrides the earlier choices in both branches.
			mCommentText.setVisibility(mCommentText.getText().length()!=0?View.VISIBLE:View.GONE);
		}

		@Override
		public void onClick(View v) {
			// In choosing mode the tapped template's ID goes back to the caller and the screen
			// closes. Otherwise the template opens in the editor, and onActivityResult reloads the
			// list afterwards.
			if(mChoosingMode){
				Intent data=new Intent();
				data.putExtra("com.sydeza.finance.scheduleTransactionID",mTransaction.mTransaction.ID());
				setResult(RESULT_OK, data);
				finish();
			} else {
				Intent intent=new Intent(ActivityChooseTemplate.this,ActivityEditTransaction.class);
				intent.putExtra("com.sydeza.finance.scheduleTransactionID",mTransaction.mTransaction.ID());
				startActivityForResult(intent,0);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			if(mTransaction.mTransaction.Name==null)
				mTransaction.mTransaction.Name = DataBase.GetString(mTransaction.mTransaction.NameID);
			menu.setHeaderTitle(mTransaction.mTransaction.Name);
			// Set default, copy and edit appear only in management mode. Delete is always listed
			// but is disabled for read-only templates.
			if(!mChoosingMode) {
				menu.add(Menu.NONE, R.id.button_set_default, 1, R.string.loc_3005).setOnMenuItemClickListener(this);
				menu.add(Menu.NONE, R.id.button_copy, 2, R.string.loc_10).setOnMenuItemClickListener(this);
				menu.add(Menu.NONE, R.id.button_edit, 3, R.string.loc_5).setOnMenuItemClickListener(this);
			}
			menu.add(Menu.NONE, R.id.button_delete, 4, R.string.loc_6).setOnMenuItemClickListener(this)
					.setEnabled(!DataBase.isTransactionReadOnly(mTransaction.mTransaction));
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch (item.getItemId()) {
				case R.id.button_set_default:
					// Toggles the default template. Choosing the current default clears the
					// preference to 0; choosing any other template makes it the default. The
					// reload redraws the star icons.
					if(DataBase.Preferences.getLong("com.sydeza.finance.DefaultTemplateID", 0L) == mTransaction.mTransaction.ID())
						DataBase.Preferences.edit().putLong("com.sydeza.finance.DefaultTemplateID", 0L).apply();
					else
						DataBase.Preferences.edit().putLong("com.sydeza.finance.DefaultTemplateID", mTransaction.mTransaction.ID()).apply();
					updateData();
					return true;
				case R.id.button_copy:
					Intent copy_intent=new Intent(ActivityChooseTemplate.this,ActivityEditTransaction.class);
					copy_intent.putExtra("com.sydeza.finance.scheduleTransactionID",mTransaction.mTransaction.ID());
					// The copyEntry flag sends the same template ID to the editor as a copy.
					copy_intent.putExtra("com.sydeza.finance.copyEntry",true);
					startActivityForResult(copy_intent,0);
					return true;
				case R.id.button_edit:
					Intent edit_intent=new Intent(ActivityChooseTemplate.this,ActivityEditTransaction.class);
					edit_intent.putExtra("com.sydeza.finance.scheduleTransactionID",mTransaction.mTransaction.ID());
					startActivityForResult(edit_intent,0);
					return true;
				case R.id.button_delete:
					// The read-only check is repeated here before deleting. The delete and the
					// reload both use execute, which on the default serial executor runs them one
					// after another, so the reload sees the deletion.
					if(!DataBase.isTransactionReadOnly(mTransaction.mTransaction)) {
						mDataHolder.DeleteEntry(mTransaction.mTransaction.ID(), mRecyclerView);
						updateData();
					}
					return true;
			}
			return false;
		}
	}

	private class TemplatesArrayAdapter extends RecyclerView.Adapter<TemplateViewHolder> {

		/**
		 * Starts empty, so the list shows no rows until the first load arrives.
		 */
		public List<ScheduleTransaction> mValues = new ArrayList<>();

		TemplatesArrayAdapter() {
		}

		/**
		 * The adapter keeps the same list object as DataHolder.mData rather than a copy, and
		 * redraws every row.
		 */
		public void setData(List<ScheduleTransaction> data) {
			mValues = data;
			notifyDataSetChanged();
		}

		@Override
		public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TemplateViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_template, parent, false));
		}

		@Override
		public void onBindViewHolder(TemplateViewHolder holder, int position) {
			holder.bindTransaction(mValues.get(position));
		}

		@Override
		public int getItemCount() {
			return mValues.size();
		}
	}
}
