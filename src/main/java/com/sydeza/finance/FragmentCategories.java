/*
 * Shows the child categories of one root category in a list, with an optional budget bar on each
 * row. The category tree is loaded in the background from DataBase as a Node, then filtered by the
 * current search text, sorted by name and handed to the RecyclerView adapter. Loading follows a
 * loop: displayData calls updateData when no tree is cached, and LoadDataTask stores the result
 * and calls displayData again. Drilling down or pressing back changes currentRootID and reloads
 * the list. Taps go to a host listener when one is attached; otherwise they open the category
 * editor.
 */
package com.sydeza.finance;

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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydeza.finance.database.Category;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Node;
import com.sydeza.finance.utils.Utils;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Comparator;

public class FragmentCategories extends Fragment {
  /**
   * Shown while LoadDataTask runs; displayData fades it out and hides it when the fade ends.
   */
  private View loadingView;
  private View emptyView;
  private RecyclerView recyclerView;
  /**
   * Passed to the editor as the root category extra, so new and edited categories go under this
   * type.
   */
  private long categoryType;
  /**
   * Category whose children are loaded; drill-down moves it down one level and backPressed moves
   * it up.
   */
  private long currentRootID;
  /**
   * Null until the first load finishes or after clearData; while it is null, displayData starts a
   * reload instead of showing rows.
   */
  private Node data;
  /**
   * Trimmed, upper-cased search text, or "" for no filter; it is saved across recreation.
   */
  private String filter;
  /**
   * Read once in onCreate and used to format every amount on the rows.
   */
  private long currencyID;
  private long hiddenCategoryID;

  /**
   * The title is the root category's name only when GetCategory returns a category with a non-zero
   * ID; otherwise it stays null.
   */
  static FragmentCategories newInstance(long categoryType, long rootID, boolean noEditing, long hiddenCategoryID) {
    String title = null;
    Category category = DataBase.GetCategory(rootID);
    if (category.ID() != 0) title = category.Name;

    FragmentCategories fragment = new FragmentCategories();
    Bundle args = new Bundle();
    args.putString("title", title);
    args.putLong("categoryType", categoryType);
    args.putLong("currentRootID", rootID);
    args.putBoolean("NoEditing", noEditing);
    args.putLong("HiddenCategoryID", hiddenCategoryID);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A retained instance keeps data and currentRootID across configuration changes, so a rotation
    // can redisplay the tree without reloading it.
    setRetainInstance(true);

    currencyID = DataBase.GetDefaultCurrencyID();
    categoryType = getArguments().getLong("categoryType", DataBase.CATEGORY_ROOT);
    currentRootID = getArguments().getLong("currentRootID", DataBase.CATEGORY_ROOT);
    hiddenCategoryID = getArguments().getLong("HiddenCategoryID", 0);

    if (savedInstanceState != null) filter = savedInstanceState.getString("filter", "");
    else filter = "";
  }

  @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_categories, container, false);
    loadingView = view.findViewById(android.R.id.progress);
    emptyView = view.findViewById(android.R.id.empty);

    recyclerView = view.findViewById(R.id.recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    // Installed empty; displayData later casts the adapter back to CategoriesArrayAdapter to pass
    // it rows.
    recyclerView.setAdapter(new CategoriesArrayAdapter());

    return view;
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Shows the cached tree if the instance was retained; otherwise this starts the first load.
    displayData();
  }

  @Override public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putString("filter", filter);
  }

  @Override public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    // The listener is set only when the host implements the interface; without it, taps open the
    // editor and drill-down happens in this fragment.
    if (context instanceof FragmentCategoriesListener) listener = (FragmentCategoriesListener) context;
  }

  @Override public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Reloads after any editor result, whatever the result code, so edits and cancels are treated
    // alike.
    updateData();
  }

  /**
   * Only refilters the tree already loaded. For example, "  food " becomes "FOOD" and null becomes
   * "". The list is redrawn only when the normalized text differs from the stored filter.
   */
  public void updateData(String filter) {
    if (filter != null) filter = filter.trim().toUpperCase();
    else filter = "";
    if (this.filter == null || this.filter.compareTo(filter) != 0) {
      this.filter = filter;
      displayData();
    }
  }

  public void updateData() {
    // Always reads from the database again; the loading view stays visible until displayData fades
    // it out.
    loadingView.setVisibility(View.VISIBLE);
    new LoadDataTask().execute();
  }

  public void displayData() {
    // The context is null once the fragment is detached, for example when a load finishes
    // afterwards; returning early avoids loading the animation without a context.
    if (getContext() == null) return;
    Animation animOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
    animOut.setAnimationListener(new Animation.AnimationListener() {

      @Override public void onAnimationStart(Animation animation) {
      }

      @Override public void onAnimationEnd(Animation animation) {
        loadingView.setVisibility(View.GONE);
      }

      @Override public void onAnimationRepeat(Animation animation) {
      }
    });
    // The fade runs only when the loading view is showing, so a refilter alone never flickers it.
    if (loadingView.getVisibility() == View.VISIBLE) loadingView.startAnimation(animOut);
    if (data != null) {
      // Filtering fills FilteredNodes, which the sort reorders and the adapter displays.
      data.filterBy(filter, Node.CATEGORY);
      data.sortUsingComparator(new Comparator<Node>() {

        @Override public int compare(Node lhs, Node rhs) {
          return lhs.Name.compareToIgnoreCase(rhs.Name);
        }
      });
      // The empty view appears when the filter matches no category.
      emptyView.setVisibility(data.FilteredNodes.isEmpty() ? View.VISIBLE : View.GONE);
      ((CategoriesArrayAdapter) recyclerView.getAdapter()).setData(data.FilteredNodes);
    } else {
      // LoadDataTask's onPostExecute sets data and calls back here, so the loop ends once a tree
      // arrives.
      updateData();
    }
  }

  public void clearData() {
    // The next displayData call then reloads from the database.
    data = null;
  }

  public void addCategory() {
    Intent intent = new Intent(getActivity(), ActivityEditCategory.class);
    intent.putExtra("com.sydeza.finance.rootCategoryID", categoryType);
    startActivityForResult(intent, 0);
  }

  /**
   * Returns true when it moved up a level. A root whose parent is INCOME_ROOT or EXPENSE_ROOT goes
   * straight to CATEGORY_ROOT; any other root goes to its parent. Returns false when GetCategory
   * yields ID 0, leaving back handling to the caller.
   */
  public boolean backPressed() {
    Category category = DataBase.GetCategory(currentRootID);
    if (category.ID() != 0) {
      if (category.RootID == DataBase.INCOME_ROOT || category.RootID == DataBase.EXPENSE_ROOT) currentRootID = DataBase.CATEGORY_ROOT;
      else currentRootID = category.RootID;
      updateData();
      return true;
    }
    return false;
  }

  FragmentCategoriesListener listener;

  interface FragmentCategoriesListener {
    void onCategorySelected(long categoryID);

    void onDrillDown(long categoryID);
  }

  /**
   * The listener gets the selection when attached; otherwise the editor opens for this category.
   */
  private void onCategorySelected(long categoryID) {
    if (listener != null) {
      listener.onCategorySelected(categoryID);
    } else {
      Intent intent = new Intent(getActivity(), ActivityEditCategory.class);
      intent.putExtra("com.sydeza.finance.categoryID", categoryID);
      intent.putExtra("com.sydeza.finance.rootCategoryID", categoryType);
      startActivityForResult(intent, 0);
    }
  }

  /**
   * Read-only categories return silently. DeleteEntryTask calls InitUndo before deleting, so the
   * Snackbar action can revert the deletion with DataBase.Undo and then reload.
   */
  private void deleteEntry(final long categoryID, View rootView) {
    if (DataBase.isCategoryIDReadOnly(categoryID)) return;
    new DeleteEntryTask().execute(categoryID);
    updateData();
    Snackbar.make(rootView, getResources().getString(R.string.loc_62), Snackbar.LENGTH_LONG).setAction(
        getResources().getString(R.string.loc_35),
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            DataBase.Undo();
            updateData();
          }
        }
    ).show();
  }

  /**
   * Uses currentRootID as it is when doInBackground runs, and calls init on the tree before
   * handing it back to the main thread.
   */
  class LoadDataTask extends AsyncTask<Void, Void, Node> {
    @Override protected Node doInBackground(Void... params) {
      Node data = DataBase.categoriesGetGrouped(currentRootID, DataBase.GetDefaultCurrencyID(), new long[0]);
      data.init();
      return data;
    }

    @Override protected void onPostExecute(Node data) {
      // Stored on the main thread before displayData reads it.
      FragmentCategories.this.data = data;
      displayData();
    }
  }

  /**
   * Static, so it holds no reference to the fragment; once the deletion finishes, auto-sync data
   * is uploaded.
   */
  private static class DeleteEntryTask extends AsyncTask<Long, Void, Void> {

    @Override protected Void doInBackground(Long... params) {
      DataBase.InitUndo(DataBase.UNDO_DELETE);
      DataBase.DeleteCategory(params[0]);
      return null;
    }

    @Override protected void onPostExecute(Void result) {
      SydezaFinanceApplication.UploadAutoSyncData();
    }
  }

  private class CategoriesArrayAdapter extends RecyclerView.Adapter<CategoryViewHolder> {
    /**
     * setData replaces this list with the tree's FilteredNodes by reference, so rows reflect that
     * list directly.
     */
    public ArrayList<Node> values = new ArrayList<>();

    public void setData(ArrayList<Node> data) {
      this.values = data;
      notifyDataSetChanged();
    }

    @NonNull @Override public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      return new CategoryViewHolder(inflater.inflate(R.layout.row_category, parent, false));
    }

    @Override public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
      holder.bindCategory(values.get(position));
    }

    @Override public int getItemCount() {
      return values.size();
    }
  }

  private class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
    private Node node;
    private TextView name;
    private ImageView icon;
    private TextView iconText;
    private View iconBackground;
    private TextView remainder;
    private ImageButton buttonDetails;
    private TextView comment;
    private TextView goal;
    private ProgressBar progress;
    private ProgressBar overrun;
    private ProgressBar maxValue;
    private FrameLayout progressView;
    private LinearLayout budgetView;

    private CategoryViewHolder(View itemView) {
      super(itemView);
      icon = itemView.findViewById(R.id.icon);
      iconText = itemView.findViewById(R.id.icon_text);
      iconBackground = itemView.findViewById(R.id.icon_background);
      name = itemView.findViewById(R.id.name);
      comment = itemView.findViewById(R.id.comment);
      buttonDetails = itemView.findViewById(R.id.button_details);
      goal = itemView.findViewById(R.id.goal);
      remainder = itemView.findViewById(R.id.remainder);
      overrun = itemView.findViewById(R.id.overrun);
      progress = itemView.findViewById(R.id.progress);
      maxValue = itemView.findViewById(R.id.max_value);
      progressView = itemView.findViewById(R.id.progress_view);
      budgetView = itemView.findViewById(R.id.budget);

      buttonDetails.setOnClickListener(this);
      // One clickable area handles both taps and the long-press context menu; the details button
      // handles drill-down.
      itemView.findViewById(R.id.clickable).setOnClickListener(this);
      itemView.findViewById(R.id.clickable).setOnCreateContextMenuListener(this);
    }

    private void bindCategory(Node node) {
      this.node = node;
      Utils.setCategoryImage(getContext().getAssets(), icon, iconText, iconBackground, node.Category.ImageIndex, node.Category.Name, node.ID);
      name.setText(node.Name);
      // INVISIBLE rather than GONE keeps the row layout the same whether or not the node has
      // children to show.
      buttonDetails.setVisibility(node.FilteredNodes.isEmpty() ? View.INVISIBLE : View.VISIBLE);

      // The budget view needs a non-zero budget and a positive MaxAmount on the loaded tree,
      // because MaxAmount is a divisor below.
      if (Math.abs(node.Budget) > 0 && data.MaxAmount > 0) {
        progressView.setVisibility(View.VISIBLE);
        budgetView.setVisibility(View.VISIBLE);

        comment.setText(DataBase.FormatCurrency(Math.abs(node.Amount), currencyID));
        comment.setTextColor(ContextCompat.getColor(getContext(), node.Amount > 0 ? R.color.colorGreen : R.color.textColorSecondary));
        comment.setVisibility(View.VISIBLE);
        remainder.setText(DataBase.FormatCurrency(node.Amount - node.Budget, currencyID));
        remainder.setTextColor(ContextCompat.getColor(getContext(), node.Amount - node.Budget < 0 ? R.color.colorRed : R.color.textColorSecondary));
        goal.setText(DataBase.FormatCurrency(Math.abs(node.Budget), currencyID));

        // Bar length relative to the largest amount, never shorter than 10%
        double ratio = .9 * Math.abs(node.Budget) / data.MaxAmount + .1;
        // For example, a budget of 50 with MaxAmount 200 gives ratio .9*.25+.1=.325; with a bar
        // max of 1000, maxValue becomes 325.
        maxValue.setProgress((int) (maxValue.getMax() * ratio));
        // Bars are drawn only when amount and budget share a sign. Amount 40 on budget 50 gives
        // .8, so both bars reach 260. Amount 100 gives 2.0: progress stops at 325 and overrun
        // reaches 650. The 1/ratio cap keeps overrun at or below the bar's max, since 325 times
        // 1/.325 is 1000.
        if (node.Amount * node.Budget > 0) {
          double progressRatio = node.Amount / node.Budget;
          progress.setProgress((int) (maxValue.getProgress() * Math.min(1, progressRatio)));
          overrun.setProgress((int) (maxValue.getProgress() * Math.min(1 / ratio, progressRatio)));
        } else {
          progress.setProgress(0);
          overrun.setProgress(0);
        }
      } else {
        progressView.setVisibility(View.GONE);
        budgetView.setVisibility(View.GONE);

        // Without a budget, the row shows the node's comment and hides the line when the comment
        // is empty.
        comment.setText(node.Comment);
        comment.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorSecondary));
        comment.setVisibility(node.Comment.isEmpty() ? View.GONE : View.VISIBLE);
      }
    }

    @Override public void onClick(View v) {
      // The details button drills down, through the listener if one is attached or in place by
      // reloading under this node.
      if (v.getId() == R.id.button_details) {
        if (listener != null) {
          listener.onDrillDown(node.ID);
        } else {
          currentRootID = node.ID;
          updateData();
        }
      } else {
        onCategorySelected(node.ID);
      }
    }

    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      // A node with ID 0 gets no context menu.
      if (node.ID == 0) return;
      menu.setHeaderTitle(node.Name);
      menu.add(0, R.id.button_edit, 0, R.string.loc_5).setOnMenuItemClickListener(this);
      // Delete stays listed but is disabled for read-only categories; deleteEntry also checks
      // this.
      menu.add(0, R.id.button_delete, 1, R.string.loc_6).setOnMenuItemClickListener(this).setEnabled(!DataBase.isCategoryIDReadOnly(node.ID));
    }

    @Override public boolean onMenuItemClick(MenuItem item) {
      switch (item.getItemId()) {
        case R.id.button_edit:
          Intent intent = new Intent(getActivity(), ActivityEditCategory.class);
          intent.putExtra("com.sydeza.finance.categoryID", node.ID);
          intent.putExtra("com.sydeza.finance.rootCategoryID", categoryType);
          startActivityForResult(intent, 0);
          return true;
        case R.id.button_delete:
          // The RecyclerView anchors the Snackbar that offers the undo.
          deleteEntry(node.ID, recyclerView);
          return true;
      }
      return false;
    }
  }
}
