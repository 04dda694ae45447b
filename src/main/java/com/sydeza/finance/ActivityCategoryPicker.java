/*
 * Shows the categories under one root as a flat, searchable list sorted by name, and returns the
 * one the user picks to the calling activity. A background task loads the category tree for the
 * root and stores it in data. displayData then filters it by the search text, drops the hidden
 * category, sorts it and hands the filtered list to the RecyclerView adapter. Tapping a row's
 * details button opens another picker rooted at that row, and its result is passed back up the
 * chain. The toolbar, floating button and context menu also add, edit and delete categories, and a
 * delete can be undone from a snackbar.
 */
package com.sydeza.finance;

import android.app.Activity;
import android.app.SearchManager;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydeza.finance.database.Category;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Node;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Comparator;

@SuppressWarnings({"WeakerAccess", "FieldCanBeLocal"})
public class ActivityCategoryPicker extends BaseActivity implements Toolbar.OnMenuItemClickListener {

	// Request code for a nested picker; only an OK result with this code is treated as a selection
	// to forward.
	static final int SELECT_CATEGORY_DIALOG = 1;
	// Request code for the edit screen; onActivityResult answers it, like any other result that is
	// not a nested selection, by reloading the list.
	static final int EDIT_CATEGORY_DIALOG = 2;

	private View loadingView;
	private View emptyView;
	private RecyclerView recyclerView;
	// Root whose subtree is listed; it is also sent back with every selection and given to the
	// edit screen.
	private long rootID;
	// Opaque value taken from the starting intent and returned unchanged with the selection.
	private long fieldID;
	// Search text, stored upper-cased by the query listener.
	private String filter;
	// Loaded category tree; it stays null until the first LoadDataTask finishes, and displayData
	// starts a load while it is null.
	private Node data;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up the action bar.
		setContentView(R.layout.activity_category_picker);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.inflateMenu(R.menu.activity_choose_category);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		toolbar.setOnMenuItemClickListener(this);

		loadingView = findViewById(android.R.id.progress);
		emptyView = findViewById(android.R.id.empty);
		recyclerView = findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(new CategoriesArrayAdapter());

		SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) (toolbar.getMenu().findItem(R.id.action_search)).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				// Every keystroke is handled like a submit, so the list refreshes while the user
				// types.
				return onQueryTextSubmit(newText);
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// The comparison ignores case because filter is kept upper-cased, so after "FOOD",
				// typing "food" does not trigger a reload.
				if (!filter.equalsIgnoreCase(query)) {
					filter = query.toUpperCase();
					updateData();
				}
				return true;
			}
		});

		// The root defaults to CATEGORY_ROOT when the caller sends none.
		rootID = getIntent().getLongExtra("com.sydeza.finance.rootCategoryID", DataBase.CATEGORY_ROOT);
		// the income and expense roots are shown as the category root
		if (rootID == DataBase.EXPENSE_ROOT || rootID == DataBase.INCOME_ROOT)
			rootID = DataBase.CATEGORY_ROOT;
		fieldID = getIntent().getLongExtra("com.sydeza.finance.fieldID", 0L);
		// A recreated picker keeps its filter; its new toolbar gets the title again.
		filter = savedInstanceState==null ? "" : savedInstanceState.getString("filter");
		// A category ID of 0 means no real category has this ID, so the title falls back to a
		// fixed string for the known roots.
		Category cat=DataBase.GetCategory(rootID);
		if (cat.ID()!=0)
			toolbar.setTitle(cat.Name);
		else if (rootID == DataBase.FAMILY_ROOT)
			toolbar.setTitle(R.string.loc_7005);
		else if (rootID == DataBase.PAYEE_ROOT)
			toolbar.setTitle(R.string.loc_33004);
		else if (rootID == DataBase.PROJECT_ROOT)
			toolbar.setTitle(R.string.loc_57);
		else if (rootID == DataBase.TAG_ROOT)
			toolbar.setTitle(R.string.loc_408);
		else toolbar.setTitle(R.string.loc_1007);
		// On first creation data is still null, so this call only shows the loading view and
		// starts the first load.
		displayData();
		FloatingActionButton fab = findViewById(R.id.fab);
		// In read-only mode the floating add button is disabled and hidden rather than given a
		// click listener.
		if (DataBase.IsReadOnly()) {
			fab.setEnabled(false);
			fab.hide();
		} else
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					addCategory();
				}
			});
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("filter", filter);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_new:
				addCategory();
				return true;
			// Selecting ID 0 returns "no category" to the caller.
			case R.id.action_none:
				onCategorySelected(0);
				return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A nested picker finished with a choice, so the chosen ID is forwarded at once. Each
		// picker in the chain finishes in turn, and the ID reaches the activity that opened the
		// first one.
		if (resultCode == Activity.RESULT_OK && requestCode == SELECT_CATEGORY_DIALOG) {
			onCategorySelected(data.getLongExtra("com.sydeza.finance.categoryID", 0));
		} else
			updateData();
	}

	public void updateData() {
		loadingView.setVisibility(View.VISIBLE);
		// Shows the loading view; when the task ends, onPostExecute stores the tree and calls
		// displayData.
		new LoadDataTask().execute(getIntent().getLongExtra("com.sydeza.finance.hiddenCategoryID", 0L));
	}

	// Uses the loaded tree or starts loading it: with data present it refilters, hides, sorts and
	// rebinds; otherwise it calls updateData.
	public void displayData() {
		Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				loadingView.setVisibility(View.GONE);
			}
		});
		// The loading view fades out only if it is showing, and the listener hides it when the
		// fade ends.
		if (loadingView.getVisibility() == View.VISIBLE)
			loadingView.startAnimation(fadeOut);
		if (data != null) {
			data.filterFlat(filter);
			for (Node n : data.FilteredNodes) {
				// Only the first node with the hidden ID is removed. The break must stay, because
				// carrying on with the for-each loop after a remove would throw
				// ConcurrentModificationException.
				if (n.ID == getIntent().getLongExtra("com.sydeza.finance.hiddenCategoryID", 0L)) {
					data.FilteredNodes.remove(n);
					break;
				}
			}
			data.sortUsingComparator(new Comparator<Node>() {
				@Override
				public int compare(Node o1, Node o2) {
					// Names are compared ignoring case, so "apple" sorts before "Bank".
					return o1.Name.compareToIgnoreCase(o2.Name);
				}
			});
			// The adapter receives data.FilteredNodes itself, not a copy.
			emptyView.setVisibility(data.FilteredNodes.isEmpty() ? View.VISIBLE : View.GONE);
			((CategoriesArrayAdapter)recyclerView.getAdapter()).setData(data.FilteredNodes);
		} else {
			updateData();
		}
	}
	class LoadDataTask extends AsyncTask<Long, Void, Node> {

		@Override
		protected Node doInBackground(Long... params) {
			// Runs off the main thread; the grouped tree is initialised here before being handed
			// to the UI thread.
			Node categories = DataBase.categoriesGetGrouped(rootID, 0L, new long[]{});
			categories.init();
			return categories;
		}

		@Override
		protected void onPostExecute(Node categories) {
			// Runs on the UI thread, so the fields and views can be touched safely.
			ActivityCategoryPicker.this.data = categories;
			displayData();
		}
	}

	public void addCategory() {
		// Opens the edit screen with no category ID under the current root; its result leads to a
		// reload in onActivityResult.
		Intent i = new Intent(this, ActivityEditCategory.class);
		i.putExtra("com.sydeza.finance.rootCategoryID", rootID);
		startActivityForResult(i, EDIT_CATEGORY_DIALOG);
	}

	private class CategoriesArrayAdapter extends RecyclerView.Adapter<CategoryViewHolder> {
		public ArrayList<Node> values = new ArrayList<>();

		public void setData(ArrayList<Node> d) {
			// Keeps the given list by reference and redraws all rows.
			values = d;
			notifyDataSetChanged();
		}

		@Override
		public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new CategoryViewHolder(
					LayoutInflater.from(parent.getContext())
							.inflate(R.layout.row_category, parent, false));
		}

		@Override
		public void onBindViewHolder(CategoryViewHolder h, int i) {
			h.bindCategory(values.get(i));
		}

		@Override
		public int getItemCount() {
			return values.size();
		}
	}

	// Each holder is rebound to different nodes as it scrolls; clicks and menu actions always use
	// the node from the latest bindCategory.
	private class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
		private Node node; //node represented by this holder
		private ImageView icon;
		private TextView iconText;
		private View iconBackground;
		private TextView name;
		private TextView comment;
		private ImageButton buttonDetails;

		private CategoryViewHolder(View row) {
			super(row);
			icon = row.findViewById(R.id.icon);
			iconText = row.findViewById(R.id.icon_text);
			iconBackground = row.findViewById(R.id.icon_background);
			name = row.findViewById(R.id.name);
			comment = row.findViewById(R.id.comment);
			buttonDetails = row.findViewById(R.id.button_details);
			buttonDetails.setOnClickListener(this);
			row.findViewById(R.id.clickable).setOnClickListener(this);
			row.findViewById(R.id.clickable).setOnCreateContextMenuListener(this);
		}

		private void bindCategory(Node n) {
			node = n;
			Utils.setCategoryImage(getAssets(), icon, iconText, iconBackground, node.Category.ImageIndex, node.Name, node.ID);
			name.setText(node.Name);
			comment.setText(node.Comment);
			// The details button appears only when this node has children left after filtering,
			// since it opens a picker for them.
			buttonDetails.setVisibility(node.FilteredNodes.isEmpty() ? View.GONE : View.VISIBLE);
			comment.setVisibility(node.Comment.isEmpty() ? View.GONE : View.VISIBLE);
		}

		@Override
		public void onClick(View v) {
			// The details button opens a nested picker rooted at this row. The hidden ID is passed
			// on so that category stays hidden at every level.
			if (v.getId() == R.id.button_details) {
				Intent i = new Intent(ActivityCategoryPicker.this, ActivityCategoryPicker.class);
				i.putExtra("com.sydeza.finance.rootCategoryID", node.ID);
				i.putExtra("com.sydeza.finance.hiddenCategoryID", getIntent().getLongExtra("com.sydeza.finance.hiddenCategoryID", 0L));
				startActivityForResult(i, SELECT_CATEGORY_DIALOG);
			} else {
				onCategorySelected(node.ID);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderTitle(node.Name);
			menu.add(Menu.NONE, R.id.button_edit, 0, R.string.loc_5).setOnMenuItemClickListener(this);
			// Delete is shown but disabled for read-only category IDs.
			menu.add(Menu.NONE, R.id.button_delete, 1, R.string.loc_6).setOnMenuItemClickListener(this).setEnabled(!DataBase.isCategoryIDReadOnly(node.ID));
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch (item.getItemId()) {
				case R.id.button_edit: {
					Intent i = new Intent(ActivityCategoryPicker.this, ActivityEditCategory.class);
					i.putExtra("com.sydeza.finance.categoryID", node.ID);
					i.putExtra("com.sydeza.finance.rootCategoryID", rootID);
					startActivityForResult(i, EDIT_CATEGORY_DIALOG);
					return true;
				}
				case R.id.button_delete: {
					// The read-only check is repeated before deleting.
					if (!DataBase.isCategoryIDReadOnly(node.ID)) {
						new DeleteEntryTask().execute(node.ID);
						updateData();
						// The snackbar's undo action reverts the last recorded change and reloads
						// the list.
						Snackbar.make(recyclerView, getResources().getString(R.string.loc_62), Snackbar.LENGTH_LONG)
								.setAction(getResources().getString(R.string.loc_35), new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										DataBase.Undo();
										updateData();
									}
								}).show();
					}
					return true;
				}
			}
			return false;
		}
	}

	// Static, so the task holds no reference to the activity while it runs.
	private static class DeleteEntryTask extends AsyncTask<Long, Void, Void> {
		protected Void doInBackground(Long... params) {
			// The undo state is set up before the delete, so that DataBase.Undo can restore the
			// category afterwards.
			DataBase.InitUndo(DataBase.UNDO_DELETE);
			DataBase.DeleteCategory(params[0]);
			return null;
		}

		protected void onPostExecute(Void v) {
			// Runs on the main thread after the delete, passing the changed data to auto-sync.
			SydezaFinanceApplication.UploadAutoSyncData();
		}
	}

	// Returns RESULT_OK with this picker's root, the chosen ID (0 for none) and the unchanged
	// field ID, then closes the picker.
	public void onCategorySelected(long id) {
		Intent data = new Intent();
		data.putExtra("com.sydeza.finance.rootCategoryID", rootID);
		data.putExtra("com.sydeza.finance.categoryID", id);
		data.putExtra("com.sydeza.finance.fieldID", fieldID);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

}
